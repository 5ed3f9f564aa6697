/*
 * Shows a tutorial as a dialog that the user cannot cancel. It fetches the pages for the
 * tutorial_type argument from the server and steps through them as the user taps. Each page sets a
 * background image, typed-out text, optional explain and glitter views, the button layout and an
 * optional voice clip. The tutorials list is the shared state: it stays null until the fetch
 * returns, setTutorial removes each page it shows from the end, and an empty list means the next
 * tap fades out and calls callback.onClickSubmit(). The companion keeps one instance per tutorial
 * type.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.Dialog
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.io.IOException

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.extension.animationToXorY
import jp.ne.telronor.voice.info.TutorialInfo
import jp.ne.telronor.voice.task.BaseAsyncTask
import jp.ne.telronor.voice.ui.view.AnimationButton
import jp.ne.telronor.voice.ui.view.AnimationImageView
import jp.ne.telronor.voice.ui.view.DynamicTextView

import org.json.JSONObject

class TutorialDialogFragment: BaseCallbackDialogFragment() {

    /**
     * Player for the current page's voice. It is replaced on each voiced page, and it is released
     * when playback completes, when setDataSource throws, or in onStop.
     */
    private var mediaPlayer:MediaPlayer? = null
    /**
     * Pages still to show. Taps do nothing while this is null. Pages are taken from the end, so
     * the server's order is shown in reverse.
     */
    private var tutorials:ArrayList<TutorialInfo.Tutorial>? = null
    private lateinit var tutorialType:String

    /**
     * Builds the dialog, points all three tap targets at nextTutorial and starts the fetch. The
     * first page is shown from the fetch callback, not here.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val frag = super.onCreateDialog(savedInstanceState)
        frag.setContentView(R.layout.dialog_tutorial)
        //Arrow
        val beatArrow =frag.findViewById<ImageView>(R.id.green_triangle)
        val frontArrow =frag.findViewById<ImageView>(R.id.green_triangle)
        beatArrow.animationToXorY(frontArrow,1,8,1000)

        val background = frag.findViewById<AnimationImageView>(R.id.background_img)
        background.setOnClickListener { nextTutorial() }

        val nextButton = frag.findViewById<AnimationButton>(R.id.next_btn)
        nextButton.setOnClickListener { nextTutorial() }

        val rightButton = frag.findViewById<ImageView>(R.id.allright_btn)
        rightButton.setOnClickListener { nextTutorial() }

        // This throws if the fragment has no arguments. newInstance always sets them.
        tutorialType = arguments!!.get("tutorial_type") as String
        val url = ServerConfig.GET_TUTORIALS + "tutorial_type=" + tutorialType
        val task = BaseAsyncTask(context, url)
        task.setOnCallBack(object: BaseAsyncTask.CallBackTask(){
            override fun CallBack(result: JSONObject?) {
                tutorials = TutorialInfo.createTutorials(result)
                // If the result is null, taps stay ignored. If the list is empty, no page is shown
                // and the first tap goes straight to the finishing fade-out.
                if(tutorials?.isEmpty() == false) setTutorial(frag)
            }
        })
        task.execute()
        return frag
    }

    /**
     * Runs after onCreateDialog, so dialog is already set. The back image is only made visible
     * once the 3000 ms fade-in of the front image has finished.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog!!.findViewById<AnimationImageView>(R.id.background_img).fadeIn(3000){
            dialog!!.findViewById<AnimationImageView>(R.id.background_img_back).visibility = View.VISIBLE
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Stops the voice when the dialog leaves the screen. Nulling the field lets setVoice and the
     * finishing path skip the released player.
     */
    override fun onStop() {
        super.onStop()
        if(mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer=null
        }
    }


    /**
     * A tap while the text view still reports isShowing only sets isSkip, so the first tap
     * finishes the text and the next one moves to the following page.
     */
    private fun nextTutorial(){
        if(tutorials != null){
            if(tutorials!!.size==0){
                // The list is empty here, so the last page was already shown. Stopping the voice
                // and calling onClickSubmit happen only after the 3000 ms fade-out ends.
                dialog!!.findViewById<AnimationImageView>(R.id.background_img).fadeOut(3000){
                    dialog!!.findViewById<AnimationImageView>(R.id.background_img_back).visibility = View.GONE
                    if(mediaPlayer != null) mediaPlayer!!.stop()
                    callback!!.onClickSubmit()
                }
            }
            else{
                if(dialog!!.findViewById<DynamicTextView>(R.id.tutorial_text).isShowing){
                    dialog!!.findViewById<DynamicTextView>(R.id.tutorial_text).isSkip = true
                }
                else {
                    setTutorial(dialog!!)
                }
            }
        }
    }
    /**
     * Example: with a list of A, B, C, the first call shows C and preloads B into the back image.
     * The next call shows B and preloads A. Then A is shown with the back image hidden, and the
     * tap after that finishes the tutorial.
     */
    private fun setTutorial(dialog:Dialog){
        dialog.findViewById<ImageView>(R.id.green_triangle).visibility = View.GONE
        val tutorial = tutorials!![tutorials!!.lastIndex]
        tutorials!!.removeAt(tutorials!!.lastIndex)

        val options = RequestOptions()
                .optionalCenterInside()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
        if(dialog.findViewById<AnimationImageView>(R.id.background_img) != null)
           Glide.with(context!!).load(ServerConfig.TUTORIAL_IMG + tutorial.imgName).apply(options).into(dialog.findViewById<AnimationImageView>(R.id.background_img))
        // Preloads the next page's image behind the current one. INVISIBLE, unlike GONE, keeps the
        // back image's layout space on the last page.
        if(tutorials!!.size>0){
            val tutorial2 = tutorials!![tutorials!!.lastIndex]
            Glide.with(context!!).load(ServerConfig.TUTORIAL_IMG + tutorial2.imgName).apply(options).into(dialog.findViewById<AnimationImageView>(R.id.background_img_back))
        }else{
            dialog.findViewById<AnimationImageView>(R.id.background_img_back).visibility = View.INVISIBLE
        }

        // The triangle was hidden above and reappears only when the typing completes. This signals
        // that a tap will now advance to the next page.
        dialog.findViewById<DynamicTextView>(R.id.tutorial_text).showTextDynamically(tutorial.text,50L) {
           dialog.findViewById<ImageView>(R.id.green_triangle).visibility = View.VISIBLE
        }
        // This must run after the removal above, because setSummary reads the remaining size to
        // tell whether this is the last page.
        setSummary(tutorial.summaryFlg)

        setExplainView(tutorial.explainImg)
        setGlitterView(tutorial.glitterImg,tutorial.glitterType)
        setVoice(tutorial.voiceName)
    }

    /**
     * A null or empty name leaves any player from an earlier page as it is, so that clip keeps
     * playing into this page.
     */
    private fun setVoice(voiceUrl:String?) {
        if(voiceUrl != null && voiceUrl != ""){
            try {
                if(mediaPlayer != null){
                    mediaPlayer!!.release()
                    mediaPlayer = null
                }
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.setDataSource(ServerConfig.TUTORIAL_VOICE + voiceUrl)
                // prepareAsync() loads the data source off the UI thread and playback starts once
                // it is ready. A load error ends in the completion listener, which releases the
                // player, and the page shows without voice.
                mediaPlayer!!.setOnPreparedListener { mp -> mp.start() }
                mediaPlayer!!.prepareAsync()
                mediaPlayer!!.setOnCompletionListener { mp ->
                    if(mediaPlayer != null){
                        mediaPlayer!!.release()
                        mediaPlayer = null
                    }
                }
            } catch (e: IOException) {
                if(mediaPlayer != null){
                    mediaPlayer!!.release()
                    mediaPlayer = null
                }
            }

        }
    }

    /**
     * exImg and exView are parallel lists matched by index. The view whose name equals imgName is
     * shown and the other three are hidden, so a null or unknown name hides all four.
     */
    private fun setExplainView(imgName:String?) {
        val exImg = mutableListOf("explain_review", "explain_rank", "explain_stamp", "explain_standby")
        val exView = mutableListOf(dialog!!.findViewById<View>(R.id.explain_review), dialog!!.findViewById<View>(R.id.explain_rank), dialog!!.findViewById<View>(R.id.explain_stamp), dialog!!.findViewById<View>(R.id.explain_standby))
       for(i in exImg.indices) {
           if(exImg[i] == imgName){
               exView[i].visibility = View.VISIBLE
           } else{
               exView[i].visibility = View.GONE
           }
       }
    }

    /**
     * stopAnimation runs before the new image is set, so a motion from an earlier page does not
     * carry over. A motion type other than fromBottom or fromLeft shows the image without moving
     * it.
     */
    private fun setGlitterView(imgName:String?,motionType:String?) {
        if(imgName != null && imgName != ""){
            dialog!!.findViewById<AnimationImageView>(R.id.glitter_img).stopAnimation()
            dialog!!.findViewById<AnimationImageView>(R.id.glitter_img).visibility = View.VISIBLE
            dialog!!.findViewById<AnimationImageView>(R.id.glitter_img).setBackgroundByString(imgName)
            if(motionType != null && motionType != "") {
                if (motionType == "fromBottom") dialog!!.findViewById<AnimationImageView>(R.id.glitter_img).moveToXorY(1,-120,3000)
                else if (motionType == "fromLeft") dialog!!.findViewById<AnimationImageView>(R.id.glitter_img).moveToXorY(0,30,500, 2)
            }
        } else{
            dialog!!.findViewById<AnimationImageView>(R.id.glitter_img).visibility = View.GONE
        }
    }

    /**
     * Only the value "1" makes a summary page. On it the background is disabled, so only the next
     * or allright button can advance. On other pages both buttons are gone and the background tap
     * is the only way forward.
     */
    private fun setSummary(isSummary: String?) {
        if(isSummary == "1"){
            dialog!!.findViewById<FrameLayout>(R.id.white_cover).visibility = View.GONE
            dialog!!.findViewById<AnimationImageView>(R.id.background_img).isEnabled = false
            if(tutorials!!.size>0){
                dialog!!.findViewById<AnimationButton>(R.id.next_btn).visibility = View.VISIBLE
                dialog!!.findViewById<AnimationButton>(R.id.next_btn).setText("次へ")
                dialog!!.findViewById<ImageView>(R.id.allright_btn).visibility = View.GONE
            } else{
                dialog!!.findViewById<AnimationButton>(R.id.next_btn).visibility = View.GONE
                dialog!!.findViewById<ImageView>(R.id.allright_btn).visibility = View.VISIBLE
                dialog!!.findViewById<ImageView>(R.id.allright_btn).isEnabled = false

                // Keeps the final button disabled for 1000 ms, so a tap meant for the previous
                // page cannot close the tutorial at once.
                Handler().postDelayed(object : Runnable {
                    override fun run() {

                        dialog!!.findViewById<ImageView>(R.id.allright_btn).isEnabled = true;
                    }
                }, 1000);

            }
        }
        else{
            dialog!!.findViewById<FrameLayout>(R.id.white_cover).visibility = View.VISIBLE
            dialog!!.findViewById<AnimationImageView>(R.id.background_img).isEnabled = true
            dialog!!.findViewById<AnimationButton>(R.id.next_btn).visibility = View.GONE
            dialog!!.findViewById<ImageView>(R.id.allright_btn).visibility = View.GONE
        }
    }

    companion object {
        private var dialogFragment: TutorialDialogFragment? = null
        private var dialogFragment2: TutorialDialogFragment? = null
        private var dialogFragment3: TutorialDialogFragment? = null
        private var dialogFragment4: TutorialDialogFragment? = null
        /**
         * Returns one cached instance for each of the types "1", "2" and "3". Any other value,
         * null included, shares the fourth. The bundle is applied only when an instance is first
         * created, so later calls get the first bundle's arguments.
         */
        fun newInstance(bundle: Bundle): TutorialDialogFragment {
            if(bundle.getString("tutorial_type")=="1") {
                if (dialogFragment == null) {
                    dialogFragment = TutorialDialogFragment()
                    dialogFragment!!.setArguments(bundle)
                    dialogFragment!!.setCancelable(false)
                }
                return dialogFragment!!
            } else if(bundle.getString("tutorial_type")=="2") {
                if (dialogFragment2 == null) {
                    dialogFragment2 = TutorialDialogFragment()
                    dialogFragment2!!.setArguments(bundle)
                    dialogFragment2!!.setCancelable(false)
                }
                return dialogFragment2!!
            } else if(bundle.getString("tutorial_type")=="3") {
                if (dialogFragment3 == null) {
                    dialogFragment3 = TutorialDialogFragment()
                    dialogFragment3!!.setArguments(bundle)
                    dialogFragment3!!.setCancelable(false)
                }
                return dialogFragment3!!
            }else {
                if (dialogFragment4 == null) {
                    dialogFragment4 = TutorialDialogFragment()
                    dialogFragment4!!.setArguments(bundle)
                    dialogFragment4!!.setCancelable(false)
                }
                return dialogFragment4!!
            }
        }
    }
};
