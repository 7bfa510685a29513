package com.squareup.receiving

import io.reactivex.Single
import java.io.IOException

/** A server response, or the failure to get one. */
sealed class SuccessOrFailure<out T> {
  data class HandleSuccess<out T>(val response: T) : SuccessOrFailure<T>()

  /** [retryable] when trying again may succeed, as after a network error. */
  data class ShowFailure(val retryable: Boolean) : SuccessOrFailure<Nothing>()
}

/** The call's response, or its failure, which may be retried when the server could not be reached. */
fun <T : Any> Single<T>.successOrFailure(): Single<SuccessOrFailure<T>> =
  map<SuccessOrFailure<T>> { SuccessOrFailure.HandleSuccess(it) }
      .onErrorReturn { SuccessOrFailure.ShowFailure(retryable = it is IOException) }
