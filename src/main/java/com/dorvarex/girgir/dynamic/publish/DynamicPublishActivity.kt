/*
 * Runs the screen for writing a post made of text plus images or a video. The text box is capped
 * at getMaxLength characters, and a counter label tracks the typed length against that cap.
 * Tapping publish first checks the length. It then asks the view model to verify posting
 * permission, which drives the loadingState shown here, and only inside that permission callback
 * does it read the photo wall's media, call publishPost and finish. The photo wall reports media
 * changes back through PhotoWallCallback, which re-evaluates whether publish is enabled, and
 * leaving with any draft goes through a confirm dialog.
 */
package com.dorvarex.girgir.dynamic.publish

import actions.DynamicActions
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.dynamic.R
import com.dorvarex.girgir.dynamic.repository.DynamicAdminRepository
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.widget.onViewClick
import java.util.LinkedList
import java.util.Queue
import tv.athena.util.infix.滑

internal class DynamicPublishActivity : BaseActivity(),
    EditPhotoWallView.PhotoWallCallback {

    /**
     * Created lazily on first access and scoped to this activity through ViewModelProvider, so
     * loadingState and verifyPermission share one instance.
     */
    private val _viewModel by lazy {
        ViewModelProvider(this).get(DynamicPublishViewModel::class.java)
    }
    private val messageQueue: Queue<String> = LinkedList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dynamic_activity_publish)
        initView()
        setupObservers()
    }

    /**
     * Whitespace-only text with no media counts as empty and closes at once; any other draft asks
     * for confirmation first.
     */
    override fun onBackPressed() {
        if (findViewById<EditText>(R.id.et_content).text.toString().trim().isNotEmpty()
                || findViewById<EditPhotoWallView>(R.id.photo_wall_view).hasPic()) {
            showQuitDialog()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Clears the photo wall's callback so later photo wall events no longer reach this
        // activity.
        findViewById<EditPhotoWallView>(R.id.photo_wall_view).setMCallback(null)
        messageQueue.clear()
        super.onDestroy()
    }

    private fun showQuitDialog() {
        CommonDialog.Builder()
            .content(DrawableUtil.getString(R.string.dynamic_publish_quit_content))
            .confirmText(DrawableUtil.getString(R.string.ok))
            .cancelText(DrawableUtil.getString(R.string.cancel))
            .gravity(Gravity.CENTER)
            .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                // Only confirming closes the screen; cancelling keeps the draft. onPublishExit
                // still runs after finish(), because finish() does not return early from this
                // method.
                override fun onConfirm() {
                    finish()
                    DynamicActions.onPublishExit(1)
                }
            }).build().show(this)
    }

    private fun setupObservers() {
        // The value is true from the start of verifyPermission until its callback runs on the UI
        // thread.
        _viewModel.loadingState.observe(this) {
            if (it) {
                showLoading()
            } else {
                hideLoading()
            }
        }
        findViewById<EditText>(R.id.et_content)?.addTextChangedListener(object : TextWatcher {
            // With a cap of 140 and 140 characters the label reads "140/140" in the first colour,
            // and any shorter text uses the second. The LengthFilter stops input at the cap, so
            // reaching the cap exactly is the only highlighted state.
            override fun afterTextChanged(s: Editable?) {
                val maxLength = getMaxLength()
                findViewById<TextView>(R.id.tv_length)?.apply {
                    text = "%d/%d".format(s?.length, maxLength)
                }
                findViewById<TextView>(R.id.tv_length)?.apply {
                    setTextColor(Color.parseColor(
                            if (s?.length == maxLength) "#FF6959" else "#999999"
                    ))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }


    private fun initView() {
        // Applies the same emptiness rule as onBackPressed to the top back button.
        findViewById<ImageView>(R.id.dynamic_notify_top_back)?.滑 {
            if (findViewById<EditText>(R.id.et_content).text.toString().trim().isEmpty() && !findViewById<EditPhotoWallView>(R.id.photo_wall_view).hasPic()) {
                finish()
                DynamicActions.onPublishExit(1)
            } else {
                showQuitDialog()
            }
        }
        findViewById<ImageView>(R.id.iv_publish).onViewClick {
            // The text is read once here and checked against the current cap before any permission
            // request is made.
            val content = findViewById<EditText>(R.id.et_content)?.text.toString()
            if (!isContentValid(content)) {
                ToastUtil.showResToast(R.string.dynamic_publish_fail_content_too_long)
                return@onViewClick
            }
            // A checked box becomes commentVisibleType 1 and an unchecked box 0.
            val commentVisibleType = if (findViewById<CheckBox>(R.id.cb_only_self).isChecked) 1 else 0
            _viewModel.verifyPermission(this) {
                val photoWallView = findViewById<EditPhotoWallView>(R.id.photo_wall_view)
                // Photo wall type 1 publishes its images as post type 1, and any other type
                // publishes the single video as type 2. With no images nothing is sent and the
                // screen stays open, and with no video the callback returns early.
                if (photoWallView.type == 1) {
                    val images = photoWallView.imageBeam
                    if (images.isNotEmpty()) {
                        _viewModel.publishPost(1, content, images, commentVisibleType)
                        ToastUtil.showToast("发布成功已提交审核")
                        finish()
                    }
                } else {
                    val video = photoWallView.videoBean ?: return@verifyPermission
                    _viewModel.publishPost(2, findViewById<EditText>(R.id.et_content)?.text.toString(), arrayListOf(video), commentVisibleType)
                    ToastUtil.showToast("发布成功已提交审核")
                    finish()
                }
            }
        }
        // Installs the length filter and the initial "0/max" label before the photo wall callback
        // and button state are set.
        initLengthLimit()
        findViewById<EditPhotoWallView>(R.id.photo_wall_view).setMCallback(this)
        // Publish starts disabled until the photo wall holds media. Later changes arrive through
        // upDataPublishStatus.
        updatePublishButton()
    }

    private fun updatePublishButton() {
        findViewById<ImageView>(R.id.iv_publish).isEnabled = findViewById<EditPhotoWallView>(R.id.photo_wall_view).hasPic()
    }

    private fun initLengthLimit() {
        val maxLength = getMaxLength()
        findViewById<EditText>(R.id.et_content)?.apply {
            // Replaces any filters set in the layout with this single length filter.
            setFilters(arrayOf(InputFilter.LengthFilter(maxLength)))
        }
        findViewById<TextView>(R.id.tv_length)?.apply {
            text = "%d/%d".format(0, maxLength)
        }
    }

    /**
     * Called by the photo wall when its media changes, so the enabled state of the publish button
     * follows hasPic().
     */
    override fun upDataPublishStatus() {
        updatePublishButton()
    }

    override fun finishAct() {
        finish()
    }

    private fun isContentValid(content: String): Boolean {
        return content.length <= getMaxLength()
    }

    /**
     * Reads the admin state on every call and returns 1000 for admins and 140 otherwise. The input
     * filter keeps the value it read during initView.
     */
    private fun getMaxLength() =
            if (DynamicAdminRepository.adminState().get()) 1000 else 140

    companion object Launcher {
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, DynamicPublishActivity::class.java))
        }
    }
}
