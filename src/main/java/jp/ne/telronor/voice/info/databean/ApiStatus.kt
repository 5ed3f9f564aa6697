/*
 * Holds one process-wide API status code, shared by all callers.
 */
package jp.ne.telronor.voice.info.databean

/**
 * api response
 */
object ApiStatus {
    var apiStatus: Int = 0
}
