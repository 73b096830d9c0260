package com.welredor.android

interface MediaTracker : EventTracker {
    /**
     * Track the start of a video
     */
    fun play(position: Long? = null)

    /**
     * Track the pause of a video
     */
    fun pause()

    /**
     * Track the stop of a video
     */
    fun stop()

    /**
     * Set the duration
     */
    fun setDuration(duration: Long)

    companion object {
        /**
         * The [Long] representing an unknown duration
         */
        const val UNKNOWN_DURATION = 0L
    }
}
