// Stand-in for Google's ad SDK type of this name (an ad service, not rebuilt): a custom event adapter.
package com.google.android.gms.ads.mediation.customevent

import com.google.android.gms.ads.mediation.MediationExtrasReceiver

interface CustomEvent : MediationExtrasReceiver
