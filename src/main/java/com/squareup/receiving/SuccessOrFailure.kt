package com.squareup.receiving

/** A server response, or the failure to get one. */
sealed class SuccessOrFailure<out T> {
  data class HandleSuccess<out T>(val response: T) : SuccessOrFailure<T>()

  /** [retryable] when trying again may succeed, as after a network error. */
  data class ShowFailure(val retryable: Boolean) : SuccessOrFailure<Nothing>()
}
