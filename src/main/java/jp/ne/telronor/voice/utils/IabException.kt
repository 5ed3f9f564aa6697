package jp.ne.telronor.voice.utils

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call [getResult].
 */
class IabException : Exception {
    /**
     * Only this module can replace the result after construction.
     */
    var result: IabResult
        internal set

    /**
     * Both shorthand constructors wrap code and text in an IabResult, so the exception message
     * carries the appended response description.
     */
    constructor(response: Int, message: String) : this(IabResult(response, message))

    constructor(response: Int, message: String, cause: Exception) : this(IabResult(response, message), cause)

    @JvmOverloads
    constructor(r: IabResult, cause: Exception? = null) : super(r.message, cause) {
        result = r
    }
}
