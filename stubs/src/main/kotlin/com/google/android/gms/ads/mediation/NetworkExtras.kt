// Stand-in for Google's ad SDK type of this name (an ad service, not rebuilt): extras for one ad network.
package com.google.android.gms.ads.mediation

interface NetworkExtras
