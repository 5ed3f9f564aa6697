package jp.ne.telronor.voice.config

object ApiDomain {
    /**
     * Changing env switches both base URLs together; STG and PROD share one S3 URL.
     * The system properties ringring.api.domain and ringring.api.s3 point them elsewhere.
     */
    val env: Env = Env.PROD
    val RINGRING_API_DOMAIN: String = System.getProperty("ringring.api.domain") ?: if (env == Env.DEV)
        "https://dev.voiceapp.example"
    else if (env == Env.STG)
        "https://stg.voiceapp.example"
    else
        "https://api.voiceapp.example"

    val RINGRING_API_S3: String = System.getProperty("ringring.api.s3") ?: if (env == Env.DEV)
        "https://s3-ap-northeast-1.amazonaws.com/dev.voiceapp.example"
    else if (env == Env.STG)
        "https://s3-ap-northeast-1.amazonaws.com/img.voiceapp.example"
    else
        "https://s3-ap-northeast-1.amazonaws.com/img.voiceapp.example"
}
