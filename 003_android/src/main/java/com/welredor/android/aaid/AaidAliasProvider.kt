/*
 * Reads the device advertising ID once, off the calling thread, as soon as an instance is built,
 * and passes the result to the AliasProvider base under the "aaid" tag. When the user has limited
 * ad tracking, the alias is cleared instead of set. I/O and Play services availability failures
 * are dropped; any other error goes to reportError.
 */
package com.welredor.android.aaid

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.RequiresPermission
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.welredor.android.identity.AliasProvider
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.IOException

@Keep
class AaidAliasProvider
@RequiresPermission("com.google.android.gms.permission.AD_ID")
constructor(private val context: Context) : AliasProvider(TAG) {

    init {
        // The lookup blocks, so it runs on the io scheduler, and onSuccess and onError also run on
        // that io thread, not the caller's.
        Single.fromCallable { AdvertisingIdClient.getAdvertisingIdInfo(context) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    when (it) {
                        is IOException, is GooglePlayServicesNotAvailableException, is GooglePlayServicesRepairableException -> {
                            // ignored
                        }
                        else -> reportError(it)
                    }
                },
                onSuccess = {
                    if (it.isLimitAdTrackingEnabled) {
                        clearAlias()
                    } else {
                        setAlias(it.id)
                    }
                }
            )
    }

    companion object {
        private const val TAG = "aaid"
    }
}
