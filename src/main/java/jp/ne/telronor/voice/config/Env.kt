/*
 * Three environments; ApiDomain compares its env against these to pick base URLs.
 */
package jp.ne.telronor.voice.config

enum class Env {
    DEV,
    STG,
    PROD
}
