/*
 * Runnable that calls execute on the given CallCompletedInfoGetTask whenever it is run.
 */
package jp.ne.telronor.voice.ui.activity

import jp.ne.telronor.voice.task.CallCompletedInfoGetTask

internal class IncomingCallCompleteRunnable(private val callCampletedInfoGetTask: CallCompletedInfoGetTask) : Runnable {

    override fun run() {
        callCampletedInfoGetTask.execute()
    }
}
