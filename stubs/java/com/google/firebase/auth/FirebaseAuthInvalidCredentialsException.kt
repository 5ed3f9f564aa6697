// Stand-in for Firebase Authentication (not served): thrown for a bad phone number or code.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

/**
 * This extends FirebaseException directly, not FirebaseAuthException as in Firebase.
 */
class FirebaseAuthInvalidCredentialsException(val errorCode: String, message: String) : FirebaseException(message)
