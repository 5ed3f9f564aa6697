// Stand-in for Firebase Authentication (not served by Maven Central): phone sign-in checks the
// code against the one PhoneAuthProvider issued for that verification id, with no network.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    private var languageCode: String? = null
    /**
     * The credential is kept but never exposed, while Firebase gives the user through
     * getCurrentUser and its signInWithCredential returns Task<AuthResult>, not Task<Void?>.
     */
    private var signedIn: PhoneAuthCredential? = null

    fun setLanguageCode(code: String) {
        // The code is only stored here, while Firebase uses it for the language of the SMS it
        // sends.
        languageCode = code
    }

    /** Succeeds only when the credential's code is the one sent for its verification id. */
    fun signInWithCredential(credential: PhoneAuthCredential): Task<Void?> =
        if (PhoneAuthProvider.codeFor(credential.verificationId) == credential.smsCode) {
            signedIn = credential
            Tasks.forResult(null)
        } else {
            Tasks.forException(FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_VERIFICATION_CODE", "The sms verification code is invalid."))
        }

    fun signOut() {
        signedIn = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String)
