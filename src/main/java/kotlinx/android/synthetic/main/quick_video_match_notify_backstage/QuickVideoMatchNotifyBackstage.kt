package kotlinx.android.synthetic.main.quick_video_match_notify_backstage

import androidx.fragment.app.Fragment
import com.dorvarex.girgir.home.R
import com.dorvarex.girgir.home.quick.dialog.VideoMatchNotifyView

/** The views of quick_video_match_notify_backstage, as the Kotlin Android Extensions named them. */
val Fragment.view_videoNotify: VideoMatchNotifyView
    get() = requireView().findViewById(R.id.view_videoNotify)
