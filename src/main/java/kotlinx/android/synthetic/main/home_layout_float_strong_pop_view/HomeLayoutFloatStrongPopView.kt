package kotlinx.android.synthetic.main.home_layout_float_strong_pop_view

import androidx.fragment.app.Fragment
import com.dorvarex.girgir.home.R
import com.norvino.notify.NotifyViewHolder

/** The views of home_layout_float_strong_pop_view, as the Kotlin Android Extensions named them. */
val Fragment.nv_content: NotifyViewHolder
    get() = requireView().findViewById(R.id.nv_content)
