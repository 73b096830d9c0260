package com.welredor.android.internal

import com.welredor.android.TriggerAction
import com.welredor.android.appstate.ActivityTracker
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.MetricTracker

internal class WrappedTriggerAction(
    private val metricTracker: MetricTracker,
    private val acivityTracker: ActivityTracker,
    functionQueue: FunctionQueue,
    func: (RunningDependencies) -> TriggerAction
) : TriggerAction {
    private var triggerAction: TriggerAction? = null
    private var isClosed: Boolean = false

    /**
     * If close() ran first, func is skipped so no unclosable action is created; activity is still
     * tracked. The queue may run this on another thread while close() runs, so both hold the lock.
     */
    init {
        functionQueue.queueFunction {
            acivityTracker.trackActivity()
            synchronized(this) {
                if (!isClosed) {
                    triggerAction = func(it)
                }
            }
        }
    }

    /**
     * A second call only records another metric.
     */
    override fun close() {
        metricTracker.trackApiCall(ApiFunction.CLOSE_TRIGGER) {
            synchronized(this) {
                triggerAction?.close()
                triggerAction = null
                isClosed = true
            }
        }
    }
}
