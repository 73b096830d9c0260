/*
 * Adds logging hooks to RxJava Single and Flowable chains that write info messages when a call
 * fails, succeeds or emits. Failures are sorted by type: HTTP errors by status range, I/O failures
 * as unreachable servers, and anything else as unknown. The hooks only observe, passing items and
 * errors on unchanged.
 */
package com.welredor.android.common

import com.welredor.android.logging.Logger
import io.reactivex.Flowable
import io.reactivex.Single
import java.io.IOException
import retrofit2.HttpException

/**
 * Ranges are inclusive, so 404 counts as a client error while 302 matches none of the three.
 */
internal fun Int.isClientError() = this in 400..499

internal fun Int.isServerError() = this in 500..599

internal fun Int.isOk() = this in 200..299

internal fun <T> Single<T>.printDeveloperMessageOnError(
    logger: Logger,
    actionAndResource: String
): Single<T> =
    doOnError {
        // The error still reaches downstream subscribers; this only logs it.
        it.printErrorFromException(logger, actionAndResource)
    }

internal fun <T> Flowable<T>.printDeveloperMessageOnError(
    logger: Logger,
    actionAndResource: String
): Flowable<T> =
    doOnError {
        it.printErrorFromException(logger, actionAndResource)
    }

private fun Throwable.printErrorFromException(
    logger: Logger,
    actionAndResource: String
) {
    // HTTP branches log only the status code, while the I/O and fallback branches also pass the
    // throwable.
    when (this) {
        is HttpException -> {
            val code = code()
            when {
                code.isClientError() -> logger.i {
                    "Error $actionAndResource - " +
                        "please check that your workspace id & API key is correct, " +
                        "or contact customer support (Http error: $code)"
                }
                // A code outside 400..599, such as 302, falls to the unknown branch.
                code.isServerError() -> logger.i {
                    "Error $actionAndResource - server error (Http error: $code)"
                }
                else -> logger.i {
                    "Error $actionAndResource - unknown server error (Http error: $code)"
                }
            }
        }
        is IOException -> logger.i(this) {
            "Error $actionAndResource - unable to reach servers"
        }
        else -> logger.i(this) {
            "Error $actionAndResource - unknown"
        }
    }
}

internal fun <T> Single<T>.printDeveloperMessageOnSuccess(
    logger: Logger,
    func: (T) -> String
): Single<T> =
    doOnSuccess {
        logger.i { func(it) }
    }

internal fun <T> Flowable<T>.printDeveloperMessageOnNext(
    logger: Logger,
    func: (T) -> String
): Flowable<T> =
    doOnNext {
        logger.i { func(it) }
    }
