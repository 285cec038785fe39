/*
 * Defines the pages of face verification on top of one base fragment that shows a title, a
 * description and an action button from resource ids. Each page reacts to its button through the
 * view model shared with the host activity: start hands in a capture, reviewing asks for the state
 * again, fail goes back to start, and success confirms and may close the screen. Page changes
 * themselves are made by the view model and shown by the activity.
 */
package com.dorvarex.girgir.faceidentify.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.dorvarex.girgir.faceidentify.FaceIdentifyActivity
import com.dorvarex.girgir.faceidentify.FaceIdentifyViewModel
import com.dorvarex.girgir.faceidentify.R
import com.dorvarex.girgir.faceidentify.api.FaceCartifySuccessEvent
import com.dorvarex.girgir.faceidentify.api.IFaceIdentifyService
import tv.athena.core.sly.Sly

/** One page of the verification: a title, a description and the page's action button. */
abstract class FaceIdentifyPageFragment(private val title: Int, private val action: Int) : Fragment() {

    /**
     * Scoped to the host activity, so every page and the activity share one view model and one
     * page state.
     */
    protected val viewModel: FaceIdentifyViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.faceidentify_fragment_page, container, false)

    /**
     * title and action are string resource ids; the description is plain text supplied by the
     * page.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.tv_face_title).setText(title)
        view.findViewById<TextView>(R.id.tv_face_desc).text = description()
        view.findViewById<TextView>(R.id.tv_face_action).apply {
            setText(action)
            setOnClickListener { onAction() }
        }
    }

    /**
     * Pages without a description show an empty text.
     */
    open fun description(): String = ""

    abstract fun onAction()
}

/** Before a capture: starts it. The camera capture is a device with no stand-in yet: an empty capture is handed in. */
class FaceIdentifyStartFragment : FaceIdentifyPageFragment(R.string.faceidentify_start_title, R.string.faceidentify_start) {
    override fun onAction() = viewModel.identify("")
}

class FaceIdentifyReviewingFragment : FaceIdentifyPageFragment(R.string.faceidentify_reviewing_title, R.string.faceidentify_refresh) {
    /**
     * Asks the server again; its answer may keep this page or move to another one.
     */
    override fun onAction() = viewModel.start()
}

class FaceIdentifyReviewFailFragment : FaceIdentifyPageFragment(R.string.faceidentify_fail_title, R.string.faceidentify_retry) {
    /**
     * Reads the reason the view model put in the arguments; a missing reason shows empty text.
     */
    override fun description() = arguments?.getString(FaceIdentifyViewModel.ARGS_REASON).orEmpty()

    /**
     * Only switches pages, so a new capture starts from the start page without asking the server.
     */
    override fun onAction() = viewModel.switchFragment(FaceIdentifyViewModel.FragmentTag.START)
}

/** Done: the register flow closes on the confirm result; any other closes here as verified. */
class FaceIdentifyReviewSuccessFragment : FaceIdentifyPageFragment(R.string.faceidentify_success_title, R.string.faceidentify_done) {
    override fun onAction() {
        // The confirm result is set for every caller, before the checks below.
        viewModel.confirm()
        // Outside FaceIdentifyActivity the page only confirms and does not close anything.
        val host = activity as? FaceIdentifyActivity ?: return
        if (host.from != IFaceIdentifyService.From.REGISTER_USER_INFO_CONFIRM.value) {
            Sly.滑.滑(FaceCartifySuccessEvent(true))
            host.finish()
        }
    }
}
