/*
 * Reports an oversized event, with a message like "Event too large: 120 > 100".
 */
package com.welredor.android

internal class EventTooLargeThrowable(actualSize: Int, limit: Int) :
    Throwable("Event too large: $actualSize > $limit")
