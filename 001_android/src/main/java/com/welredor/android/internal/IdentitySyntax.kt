/*
 * Sets user identities. Each call records an API metric, then queues one job that marks activity
 * and stores every alias through the aliasStorage of the queued function's argument.
 */
package com.welredor.android.internal

import arrow.core.Some
import com.welredor.android.Alias
import com.welredor.android.metrics.ApiFunction
import java.util.Date

internal interface IdentitySyntax : FunctionQueueSyntax, MetricTrackerSyntax, ActivityTrackerSyntax {

    fun setIdentity(identity: String, priority: Int?, expiry: Date?) {
        ApiFunction.SET_IDENTITY.trackApiCall {
            queueFunction {
                trackActivity()
                // The single-identity form always stores its alias under the tag "default".
                it.aliasStorage.associateIdentity(Some(identity), "default", priority, expiry)
            }
        }
    }

    fun setIdentity(aliases: List<Alias>) {
        ApiFunction.SET_IDENTITIES.trackApiCall {
            queueFunction { rd ->
                trackActivity()
                // Aliases are stored in list order inside one queued job, so an empty list only
                // marks activity.
                aliases.forEach {
                    rd.aliasStorage.associateIdentity(Some(it.identity), it.tag, it.priority, it.expiry)
                }
            }
        }
    }
}
