/*
 * Public context setters that record each call under its ApiFunction through the metric tracker,
 * then hand the value to internalContextSyntax, which queues the actual update.
 */
package com.welredor.android.internal

import android.net.Uri
import com.welredor.android.context.ClientContextRecorder
import com.welredor.android.metrics.ApiFunction

internal interface GlobalContextSyntax : ClientContextRecorder, MetricTrackerSyntax {
    val internalContextSyntax: InternalContextSyntax

    override fun setTitle(title: String?) {
        ApiFunction.SET_TITLE.trackApiCall {
            internalContextSyntax.setTitle(title)
        }
    }

    override fun setUrl(url: Uri?) {
        ApiFunction.SET_URL.trackApiCall {
            internalContextSyntax.setUrl(url)
        }
    }

    override fun setReferrer(referrer: Uri?) {
        ApiFunction.SET_REFERRER.trackApiCall {
            internalContextSyntax.setReferrer(referrer)
        }
    }

    /**
     * setViewId is the only setter here that is not wrapped in trackApiCall, so view id changes
     * are not tracked as API calls.
     */
    override fun setViewId(viewId: String?) {
        internalContextSyntax.setViewId(viewId)
    }
}
