package com.welredor.android.internal

/**
 * Class representing a mechanism for running a queue of jobs
 */
internal interface ResolveFunctionQueue {
    /** Completes all queued jobs with the given running dependencies
     *
     * @param dependencies Dependencies to complete the jobs with
     */
    fun completeQueue(dependencies: RunningDependencies?)
}
