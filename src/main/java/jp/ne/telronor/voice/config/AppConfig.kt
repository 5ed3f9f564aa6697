/*
 * Fixed app-wide values read directly as properties: two strings and three integers.
 */
package jp.ne.telronor.voice.config

object AppConfig {
    val os_type = "android"
    val os_ver = "1.5.0"
    val os_type_number = 1
    val free_ticket_call_min = 6
    val cast_trial_call_min = 3
}
