package jp.ne.telronor.voice.utils

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * [.getResponse] and [.getMessage], respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling [.isSuccess] and [.isFailure].
 */
class IabResult {
    var response: Int = 0
        internal set
    var message: String
        internal set

    /**
     * Only BILLING_RESPONSE_RESULT_OK is a success; every other code is a failure.
     */
    val isSuccess: Boolean
        get() = response == IabHelper.BILLING_RESPONSE_RESULT_OK

    val isFailure: Boolean
        get() = !isSuccess

    constructor(response: Int, message: String?) {
        this.response = response
        // A null or blank message, after the same trim as Java's String.trim, becomes the code's
        // description. Otherwise the description is appended, e.g. "x" with code 6 gives "x
        // (response: " + getResponseDesc(6) + ")".
        this.message = if (message == null || message.trim { it <= ' ' }.isEmpty()) {
            IabHelper.getResponseDesc(response)
        } else {
            message + " (response: " + IabHelper.getResponseDesc(response) + ")"
        }
    }

    override fun toString(): String {
        return "IabResult: $message"
    }
}
