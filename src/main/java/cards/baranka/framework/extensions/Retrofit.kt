/*
 * Helpers that unwrap a Retrofit Response or turn it into an exception, plus the retry rule for
 * failures.
 */
package cards.baranka.framework.extensions

import java.io.IOException
import retrofit2.HttpException
import retrofit2.Response

/**
 * The body of a response, or an IllegalStateException when it has none.
 */
fun <T> Response<T>.bodyOrThrow(): T = body() ?: throw IllegalStateException("Response body is null")

/**
 * HttpException keeps this response, so callers can read its code and error body.
 */
fun <T> Response<T>.toException(): Exception = HttpException(this)

/**
 * Network failures (timeouts, refused or dropped connections) are worth another try; anything else
 * is not.
 */
fun defaultShouldRetry(e: Throwable): Boolean = e is IOException
