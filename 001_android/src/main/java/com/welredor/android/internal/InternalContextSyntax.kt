/*
 * Queues each context change so it runs later against the clientContextRecorder of the queued
 * function's argument. Every setter except the view id one marks activity first.
 */
package com.welredor.android.internal

import android.net.Uri
import com.welredor.android.context.ClientContextRecorder

internal interface InternalContextSyntax : ClientContextRecorder, FunctionQueueSyntax, ActivityTrackerSyntax {

    override fun setTitle(title: String?) {
        queueFunction {
            trackActivity()
            it.clientContextRecorder.setTitle(title)
        }
    }

    override fun setUrl(url: Uri?) {
        queueFunction {
            trackActivity()
            it.clientContextRecorder.setUrl(url)
        }
    }

    override fun setReferrer(referrer: Uri?) {
        queueFunction {
            trackActivity()
            it.clientContextRecorder.setReferrer(referrer)
        }
    }

    /**
     * setViewId alone skips trackActivity, so a view id change does not mark activity.
     */
    override fun setViewId(viewId: String?) {
        queueFunction {
            it.clientContextRecorder.setViewId(viewId)
        }
    }
}
