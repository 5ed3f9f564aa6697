// Stand-in for Firebase Authentication (not served by Maven Central): "sends" a 6-digit code by
// writing it to the log (tag PhoneAuthProvider) and keeping it for FirebaseAuth to check; a test
// reads it from lastSentCode.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {

    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
                          callbacks: OnVerificationStateChangedCallbacks,
                          forceResendingToken: ForceResendingToken? = null) {
        // timeout, unit, activity and forceResendingToken are ignored, and onVerificationCompleted
        // is never called because there is no SMS auto-retrieval, while Firebase may call it
        // without the code being typed.
        val main = Handler(Looper.getMainLooper())
        // The number is checked locally for a plus sign and 8 to 15 digits, while Firebase checks
        // it on its server.
        if (!phoneNumber.matches(Regex("\\+[0-9]{8,15}"))) {
            main.post {
                callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect."))
            }
            return
        }
        val verificationId = UUID.randomUUID().toString()
        val code = String.format("%06d", random.nextInt(1000000))
        codes[verificationId] = code
        lastSentCode = code
        Log.i(TAG, "verification code for $phoneNumber: $code")
        main.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor() : Parcelable {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {}

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ForceResendingToken> {
                override fun createFromParcel(source: Parcel) = ForceResendingToken()
                override fun newArray(size: Int) = arrayOfNulls<ForceResendingToken>(size)
            }
        }
    }

    companion object {
        private const val TAG = "PhoneAuthProvider"
        private val random = SecureRandom()
        private val codes = ConcurrentHashMap<String, String>()
        private val instance = PhoneAuthProvider()

        /** The code sent last, for a test to type in. */
        @JvmStatic
        @Volatile
        var lastSentCode: String? = null
            private set

        internal fun codeFor(verificationId: String): String? = codes[verificationId]

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = instance

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}
