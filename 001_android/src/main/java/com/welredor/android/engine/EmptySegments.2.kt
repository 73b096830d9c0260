package com.welredor.android.engine

internal object EmptySegments : () -> Set<String> {

    /**
     * Fallback so a user without stored segments starts with none.
     */
    override fun invoke() = emptySet<String>()
}
