package com.welredor.queryengine.queries

/**
 * An Effect within the query monad. This lives in the query monad and as such can contain
 * various side affecting values that the query might need.
 */
interface QueryEffect {
    var segments: Map<String, Map<String, Boolean>>
    var segmentsArray: Map<String, List<String>>
    var lookalikeModels: Map<String, Map<String, Map<String, Double>>>
    var currentSession: String?
    var currentView: String?

    fun currentTime(): Long

    /**
     * Callback for segment activations; the default implementation does nothing.
     */
    var setSegmentActivation: Function3<String, String, String, Unit>

    companion object {
        @JvmStatic
        fun createDefault(currentTimeFunction: () -> Long): QueryEffect {
            // Defaults are empty maps, no current session or view, and a no-op activation
            // callback. Every property is a var, so callers can replace any of them after
            // creation.
            return object : QueryEffect {
                override var segments: Map<String, Map<String, Boolean>> = mapOf()

                override var segmentsArray: Map<String, List<String>> = mapOf()

                override var lookalikeModels: Map<String, Map<String, Map<String, Double>>> = mapOf()

                override var currentSession: String? = null

                override var currentView: String? = null

                /**
                 * The supplied function is called on every currentTime() call rather than captured
                 * once, so successive calls can return different times.
                 */
                override fun currentTime(): Long = currentTimeFunction()

                override var setSegmentActivation: Function3<String, String, String, Unit> =
                    { _: String, _: String, _: String -> }
            }
        }
    }
}
