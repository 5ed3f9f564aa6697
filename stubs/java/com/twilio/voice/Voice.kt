// Stand-in for the Twilio Voice SDK (not served by Maven Central): no network or audio; calls and
// invites move through their states on the main looper and report to the listeners given.
package com.twilio.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object Voice {
    enum class RegistrationChannel { FCM, GCM }

    internal val main get() = Handler(Looper.getMainLooper())

    /** Places an outgoing call: the listener hears onRinging, then onConnected. */
    @JvmStatic
    fun connect(context: Context, options: ConnectOptions, listener: Call.Listener): Call {
        val call = Call(Call.newSid(), null, options.params["to"], listener)
        // Only an empty token fails here, unlike the SDK, which checks the token with Twilio.
        if (options.accessToken.isEmpty()) {
            call.fail(CallException(20101, "Invalid Access Token", null))
        } else {
            call.ring()
        }
        return call
    }

    /** Registers the push token for incoming calls; an empty access token is refused. */
    @JvmStatic
    fun register(accessToken: String, channel: RegistrationChannel, registrationToken: String,
                 listener: RegistrationListener) {
        main.post {
            // Nothing reaches Twilio here, unlike the SDK, which registers the push token with its
            // servers.
            if (accessToken.isEmpty() || registrationToken.isEmpty()) {
                listener.onError(RegistrationException(20101, "Invalid Access Token"), accessToken, registrationToken)
            } else {
                Log.i("Voice", "registered for $channel")
                listener.onRegistered(accessToken, registrationToken)
            }
        }
    }

    /**
     * Reads a Twilio push (twi_message_type "twilio.voice.call" or "twilio.voice.cancel", with
     * twi_call_sid, twi_from, twi_to). Returns false for any other data.
     */
    @JvmStatic
    fun handleMessage(context: Context, data: Map<String, String>, listener: MessageListener): Boolean {
        val sid = data["twi_call_sid"] ?: return false
        when (data["twi_message_type"]) {
            "twilio.voice.call" -> listener.onCallInvite(CallInvite(sid, data["twi_from"], data["twi_to"]))
            "twilio.voice.cancel" -> listener.onCancelledCallInvite(
                CancelledCallInvite(sid, data["twi_from"], data["twi_to"]), null)
            else -> return false
        }
        return true
    }
}
