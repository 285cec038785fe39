// Stand-in for the basedialogfragment library (not on Maven): a DialogFragment laid out from the
// DialogParam in its arguments (layout, size, dim, gravity, cancelable); ﴯ shows one under a tag,
// FragmentManager.ﶻ dismisses the one under a tag.
package net.androidex.basedialogfragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.io.Serializable

open class DialogParam(
    @JvmField var layoutResource: Int,
    @JvmField var dialogWidth: Int,
    @JvmField var dialogHeight: Int,
    @JvmField var dimAmount: Float,
    @JvmField var gravity: Int,
    @JvmField var cancelable: Boolean
) : Serializable {
    fun toBundle() = Bundle().apply { putSerializable(KEY, this@DialogParam) }

    companion object {
        const val KEY = "dialog_param"
    }
}

open class BaseDialogFragment : DialogFragment() {
    @Suppress("DEPRECATION")
    val dialogParam: DialogParam? get() = arguments?.getSerializable(DialogParam.KEY) as? DialogParam

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        dialogParam?.let { inflater.inflate(it.layoutResource, container, false) }

    override fun onStart() {
        super.onStart()
        val p = dialogParam ?: return
        isCancelable = p.cancelable
        dialog?.window?.apply {
            setLayout(p.dialogWidth, p.dialogHeight)
            setDimAmount(p.dimAmount)
            if (p.gravity != 0) setGravity(p.gravity)
        }
    }
}

/** Shows a new [cls] under [tag] in [fm], replacing one already there; nothing for a finishing activity. */
fun ﴯ(host: Any, fm: FragmentManager, cls: Class<out DialogFragment>, tag: String, args: Bundle): DialogFragment? {
    if ((host as? Activity)?.isFinishing == true || fm.isStateSaved) return null
    fm.ﶻ(tag)
    return cls.newInstance().also {
        it.arguments = args
        it.showNow(fm, tag)
    }
}

fun FragmentManager.ﶻ(tag: String) {
    (findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
}
