/*
 * Wraps an OutOfMemoryError as the cause of a plain Throwable.
 */
package com.welredor.android.engine

class WelredorOutOfMemoryException(oom: OutOfMemoryError) : Throwable(oom)
