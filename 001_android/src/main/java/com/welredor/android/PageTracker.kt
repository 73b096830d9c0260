package com.welredor.android

import java.io.Closeable

/**
 * Page tracking with pause and resume, a viewed-percentage update, and close.
 */
interface PageTracker : EventTracker, Closeable {
    fun resume()
    fun pause()
    fun updatePercentageViewed(percentage: Float)
}
