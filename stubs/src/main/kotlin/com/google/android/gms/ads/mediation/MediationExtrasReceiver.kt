// Stand-in for Google's ad SDK type of this name (an ad service, not rebuilt): an adapter that takes extras.
package com.google.android.gms.ads.mediation

interface MediationExtrasReceiver
