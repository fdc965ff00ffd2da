// Stand-in for Google Play services' Task: a finished call, holding its result or its failure.
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val failure: Exception?) {
  // Throws the failure when it is of the given type, else wrapped.
  fun <X : Throwable> getResult(exceptionType: Class<X>): T {
    if (failure != null) throw if (exceptionType.isInstance(failure)) failure else RuntimeException(failure)
    @Suppress("UNCHECKED_CAST")
    return result as T
  }
}
