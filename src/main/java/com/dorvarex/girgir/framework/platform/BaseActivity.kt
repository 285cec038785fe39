package com.dorvarex.girgir.framework.platform

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.norvino.queue.scene.IScene
import java.time.LocalDate
import tv.athena.core.sly.Sly

/**
 * The app's activity base: a dialog queue, runtime permissions with a callback, a loading dialog
 * and the scene the activity belongs to. It hears its @MessageBinding events while it exists.
 */
open class BaseActivity : AppCompatActivity() {

    interface PermissionCallback {
        fun hasPermission()
        fun noPermission()
    }

    val dialogManager: DialogManager? by lazy { DialogManager(this) }

    fun showDialog(dialog: com.dorvarex.girgir.framework.widget.dialog.BaseDialog) = dialog.show(this)

    private val permissionCallbacks = HashMap<Int, PermissionCallback>()
    private var loading: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Sly.subscribe(this)
    }

    open fun currentScene(): Class<out IScene> = IScene::class.java

    /** The scenes this screen belongs to besides currentScene. */
    open fun currentScenes(): List<Class<out IScene>>? = null

    /** Asks for [permission] unless it is granted; a refusal's day is kept in "permission_denied". */
    fun requestPermission(callback: PermissionCallback, permission: String) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.hasPermission()
            return
        }
        val code = permissionCallbacks.size + 1
        permissionCallbacks[code] = callback
        ActivityCompat.requestPermissions(this, arrayOf(permission), code)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val callback = permissionCallbacks.remove(requestCode) ?: return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            callback.hasPermission()
        } else {
            val denied = getSharedPreferences("permission_denied", Context.MODE_PRIVATE).edit()
            permissions.forEach { denied.putString(it, LocalDate.now().toString()) }
            denied.apply()
            callback.noPermission()
        }
    }

    /** Shows the loading dialog; it closes itself after [timeout] ms when that is above 0. */
    fun showLoadingDialog(timeout: Long = 0, cancelable: Boolean = true) {
        val dialog = loading ?: Dialog(this).apply { setContentView(ProgressBar(context)) }.also { loading = it }
        dialog.setCancelable(cancelable)
        if (!isFinishing) dialog.show()
        if (timeout > 0) window.decorView.postDelayed({ hideLoadingDialog() }, timeout)
    }

    fun showLoading() = showLoadingDialog()

    fun hideLoading() = hideLoadingDialog()

    fun hideLoadingDialog() {
        loading?.takeIf { it.isShowing }?.dismiss()
    }

    override fun onDestroy() {
        Sly.unsubscribe(this)
        hideLoadingDialog()
        super.onDestroy()
    }
}
