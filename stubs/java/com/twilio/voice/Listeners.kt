// Stand-in for the Twilio Voice SDK (not served): listener interfaces and exceptions.
package com.twilio.voice

interface RegistrationListener {
    fun onRegistered(accessToken: String, fcmToken: String)
    fun onError(registrationException: RegistrationException, accessToken: String, fcmToken: String)
}

interface MessageListener {
    fun onCallInvite(callInvite: CallInvite)
    fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, callException: CallException?)
}

open class VoiceException(val errorCode: Int, message: String, val explanation: String?) : Exception(message)

class CallException(errorCode: Int, message: String, explanation: String?) : VoiceException(errorCode, message, explanation)

class RegistrationException(errorCode: Int, message: String) : VoiceException(errorCode, message, null)

class CancelledCallInvite internal constructor(val callSid: String, val from: String?, val to: String?)
