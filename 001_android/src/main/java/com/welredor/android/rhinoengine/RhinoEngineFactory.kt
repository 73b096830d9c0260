package com.welredor.android.rhinoengine

import com.welredor.android.engine.EngineImplementation
import com.welredor.android.engine.EngineImplementationFactory
import com.welredor.android.engine.EngineTracker
import com.squareup.moshi.Moshi
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import kotlin.random.Random

internal class RhinoEngineFactory(private val moshi: Moshi, override val engineTracker: EngineTracker? = null) : EngineImplementationFactory {

    override fun create(optimisedEngineChance: Int): EngineImplementation {
        // nextInt(0, 100) draws from 0 to 99, so a chance of 0 or less always gives the
        // non-optimised engine and 100 always the optimised one.
        return if (Random.nextInt(0, 100) < optimisedEngineChance)
            OptimisedRhinoEngineImplementation(engineTracker)
        else
            RhinoEngineImplementation(engineTracker, moshi)
    }

    private companion object {
        // 64 KiB overflowed in the native engine's state serialisation on the JVM, whose frames
        // are larger than ART's.
        private const val STACK_SIZE: Long = 1024 * 1024
    }

    // Single thread named "Engine" with a stack size of STACK_SIZE bytes
    private val engineScheduler: Scheduler by lazy {
        // One thread runs all engine work in order, and it is created on the first scheduler()
        // call.
        Schedulers.from(
            Executors.newSingleThreadExecutor { r ->
                Thread(null, r, "Engine", STACK_SIZE)
            }
        )
    }

    /**
     * Scheduler that runs engine work on a dedicated background thread
     */
    override fun scheduler(): Scheduler {
        return engineScheduler
    }
}
