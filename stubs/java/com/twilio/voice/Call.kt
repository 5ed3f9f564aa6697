// Stand-in for the Twilio Voice SDK (not served): a call that moves through its states on the
// main looper and tells its listener.
package com.twilio.voice

import java.util.UUID

class Call internal constructor(
    val sid: String?,
    val from: String?,
    val to: String?,
    private val listener: Listener
) {
    /**
     * RECONNECTING is never entered here, so onReconnecting and onReconnected are never called.
     */
    enum class State { CONNECTING, RINGING, CONNECTED, RECONNECTING, DISCONNECTED }

    var state: State = State.CONNECTING
        private set

    internal fun ring() {
        Voice.main.post {
            if (state != State.CONNECTING) return@post
            state = State.RINGING
            listener.onRinging(this)
            // The call connects straight after ringing, with no media, while a Twilio call
            // connects only when the callee answers.
            connect()
        }
    }

    @JvmName("answer") // called from CallInvite (Java)
    internal fun connect() {
        Voice.main.post {
            if (state == State.DISCONNECTED) return@post
            state = State.CONNECTED
            listener.onConnected(this)
        }
    }

    internal fun fail(error: CallException) {
        Voice.main.post {
            state = State.DISCONNECTED
            listener.onConnectFailure(this, error)
        }
    }

    /** Hangs up; the listener hears onDisconnected with no error. */
    fun disconnect() {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        Voice.main.post { listener.onDisconnected(this, null) }
    }

    interface Listener {
        fun onConnectFailure(call: Call, callException: CallException)
        fun onRinging(call: Call)
        fun onConnected(call: Call)
        fun onReconnecting(call: Call, callException: CallException)
        fun onReconnected(call: Call)
        fun onDisconnected(call: Call, callException: CallException?)
    }

    companion object {
        internal fun newSid() = "CA" + UUID.randomUUID().toString().replace("-", "")
    }
}
