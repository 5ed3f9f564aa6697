// Stand-in for the Twilio Voice SDK (not served): options for connect and accept.
package com.twilio.voice

class ConnectOptions private constructor(val accessToken: String, val params: Map<String, String>) {
    class Builder(private val accessToken: String) {
        private var params: Map<String, String> = emptyMap()
        fun params(params: Map<String, String>) = apply { this.params = HashMap(params) }
        fun build() = ConnectOptions(accessToken, params)
    }
}

/**
 * Holds no settings, unlike the SDK's AcceptOptions.
 */
class AcceptOptions private constructor() {
    class Builder {
        fun build() = AcceptOptions()
    }
}
