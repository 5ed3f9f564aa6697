/*
 * Wraps one nullable, reassignable image name string.
 */
package jp.ne.telronor.voice.info

class BackImgInfo(var imgName: String?)
