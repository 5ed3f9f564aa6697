/*
 * Clears the chat activity's isLoading flag, reached through the given GetMessage.
 */
package jp.ne.telronor.voice.ui.activity

internal class ChatGetMessagePostExecuteRunnable(private val message: ChatActivity.GetMessage) : Runnable {

    override fun run() {
        message.chatActivity.isLoading = false
    }
}
