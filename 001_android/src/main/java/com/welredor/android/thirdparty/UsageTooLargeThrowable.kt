/*
 * An error that carries the measured size and the limit in its message.
 */
package com.welredor.android.thirdparty

class UsageTooLargeThrowable(actualSize: Int, limit: Int) :
    Throwable("Usage too large: $actualSize > $limit")
