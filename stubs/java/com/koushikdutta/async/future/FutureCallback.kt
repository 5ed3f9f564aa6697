// Stand-in for Ion's FutureCallback (com.koushikdutta, not served for AndroidX): the result or the
// error of a request.
package com.koushikdutta.async.future

fun interface FutureCallback<T> {
    fun onCompleted(e: Exception?, result: T?)
}
