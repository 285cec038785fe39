package kotlinx.android.synthetic.main.login_activity_single

import android.app.Activity
import android.widget.FrameLayout
import com.dorvarex.girgir.login.R

/** The views of login_activity_single, as the Kotlin Android Extensions named them. */
val Activity.container: FrameLayout
    get() = requireViewById(R.id.container)
