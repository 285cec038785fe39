/*
 * Lets a user edit a group's name, intro and logo, tracking which fields are under review.
 * onViewCreated reads the group id from the arguments, binds the views, caps and counts the two
 * text fields, then loads group info through the view model and observes it. Each emission fills
 * the fields through applyGroupInfo, preferring pending values and showing review masks for them.
 * The shown values become baselines, so submit sends an empty string for any untouched name or
 * intro. A new logo goes through picking (request 1), cropping (request 2) and upload, and waits
 * in url until a submit succeeds.
 */
package com.norvino.voicegroup.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope

import com.norvino.voicegroup.R
import com.norvino.voicegroup.api.IFamilyCall
import com.norvino.voicegroup.base.BaseFragment
import com.norvino.voicegroup.bean.VResult
import com.norvino.voicegroup.callback.IUploadResult
import com.norvino.voicegroup.detail.viewmodel.GroupEditViewModel
import com.norvino.voicegroup.util.ImageLoader
import com.norvino.voicegroup.util.ViewUtils
import com.norvino.voicegroup.util.setClickListener
import com.yy.spf.groupchat.client.ClientChat
import event.PropUsedMessage
import log.Logger
import service.ServiceLocator
import tv.athena.core.sly.Sly
import tv.athena.util.toast.ufdc5_2

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GroupEditFragment : BaseFragment() {

    override fun getLayoutId() = R.layout.groupchat_fragment_group_edit

    private lateinit var backImage: ImageView
    private lateinit var logoImage: ImageView
    private lateinit var nameEditText: EditText
    private lateinit var contentEditText: EditText
    private lateinit var nameCountText: TextView
    private lateinit var contentCountText: TextView
    private lateinit var confirmText: TextView
    /**
     * Nullable because getTitleView can be called before onViewCreated assigns it.
     */
    private var titleText: TextView? = null
    private lateinit var logoMaskImage: ImageView
    private lateinit var contentReviewText: TextView
    private lateinit var nameReviewText: TextView
    private lateinit var nameMaskView: View
    private lateinit var contentMaskView: View
    private lateinit var logoReviewText: TextView

    /**
     * 原始的群名
     */
    private var tempName: String = ""

    /**
     * 原始的群简介
     */
    private var tempIntro: String = ""

    /**
     * 展示的群头像
     */
    private var tempLogo: String = ""

    /**
     * A plain instance owned by this fragment, created on first access.
     */
    private val viewModel by lazy {
        GroupEditViewModel()
    }

    /**
     * 群id
     */
    private var groupId = ""

    /**
     * 待上传的群头像url
     */
    private var url = ""

    override fun getTitleView(): View? {
        return titleText
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.getString("key_group_id")?.let {
            groupId = it
        }
        titleText = view.findViewById(R.id.tvTitle)
        backImage = view.findViewById(R.id.ivBack)
        backImage.setOnClickListener {
            onBackClick(it)
        }
        logoImage = view.findViewById(R.id.ivLogo)
        logoImage.setOnClickListener {
            onLogoClick(it)
        }
        nameCountText = view.findViewById(R.id.tvNameCount)
        contentCountText = view.findViewById(R.id.tvContentCount)
        nameEditText = view.findViewById(R.id.etName)
        contentEditText = view.findViewById(R.id.etContent)
        confirmText = view.findViewById(R.id.tvConfirm)
        confirmText.setClickListener {
            // Clicks do nothing until group info has loaded.
            viewModel.groupInfo.value ?: return@setClickListener
            // A name equal to the baseline is sent as "", e.g. baseline "Cats" and field "Cats"
            // gives "", while "Cats2" is sent as is; intro follows the same rule.
            val name = if (tempName == nameEditText.text.toString()) "" else nameEditText.text.toString()
            val logoUrl = if (url.isNotEmpty()) url else ""
            val intro = if (tempIntro == contentEditText.text.toString()) "" else contentEditText.text.toString()
            lifecycleScope.launch {
                val result = viewModel.submitEdit(name, logoUrl, intro)
                if (result is VResult.Success) {
                    // Cleared before refreshing so the uploaded logo no longer counts as a pending
                    // change in updateConfirmButton.
                    url = ""
                    delay(100)
                    viewModel.refresh(true)
                    Sly.滑(PropUsedMessage(groupId))
                } else if (result is VResult.Failure) {
                    ufdc5_2.ﴦ(result.errorMessage)
                }
            }
        }
        logoMaskImage = view.findViewById(R.id.ivMask)
        logoReviewText = view.findViewById(R.id.tvLogoReview)
        nameReviewText = view.findViewById(R.id.tvNameReview)
        contentReviewText = view.findViewById(R.id.tvContentReview)
        nameMaskView = view.findViewById(R.id.nameMask)
        contentMaskView = view.findViewById(R.id.contentMask)
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Builds text such as "(5/8)"; the span from 1 to 2 colours only the first digit
                // of the count, which is the whole count while the length stays at 8 or below.
                val countContent = "(${s?.length ?: 0}/8)"
                val builder = SpannableStringBuilder(countContent)
                val colorSpan = ForegroundColorSpan(context!!.resources.getColor(R.color.groupchat_333333))
                builder.setSpan(colorSpan, 1, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                nameCountText.setText(builder)
                // Pasting 11 characters trims the text to 8 and puts the cursor at the end. The
                // setText call runs this watcher again with 8 characters, so the counter ends up
                // correct.
                if (s != null && s.length > 8) {
                    nameEditText.setText(s.subSequence(0, 8))
                    Selection.setSelection(nameEditText.text, 8)
                }
                // Returns early until group info exists, so typing before loading does not enable
                // confirm.
                updateConfirmButton()
            }

        })
        contentEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                val length = s?.length ?: 0
                val countContent = "(${length}/60)"
                val builder = SpannableStringBuilder(countContent)
                // The span end follows the digit count, e.g. "(9/60)" colours 1..2 and "(45/60)"
                // colours 1..3.
                val index = if (length >= 10) {
                    3
                } else 2
                val colorSpan = ForegroundColorSpan(context!!.resources.getColor(R.color.groupchat_333333))
                builder.setSpan(colorSpan, 1, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                contentCountText.setText(builder)
                // The same trim-and-reenter pattern as the name field, with a limit of 60.
                if (s != null && s.length > 60) {
                    contentEditText.setText(s.subSequence(0, 60))
                    Selection.setSelection(contentEditText.text, 60)
                }
                updateConfirmButton()
            }
        })
        logoMaskImage.setClickListener {
            ufdc5_2.ﴯ(R.string.groupchat_reviewing_hint)
        }
        initView()
        observeViewModel()
    }

    /**
     * Enables confirm only if at least one field without a pending review has changed. If the
     * original name is non-empty, the name counts as changed only when it differs and is
     * non-empty, so clearing it never enables confirm. If the original is empty, any difference
     * counts. Example: name "Cats", pendingName null, field "Cat" gives modifyName true. The logo
     * counts only when an uploaded url exists and differs from logoUrl.
     */
    private fun updateConfirmButton() {
        val groupInfo = viewModel.groupInfo.value ?: return
        // 修改了群名
        val modifyName = if (groupInfo.pendingName.isNullOrEmpty()) {
            if (groupInfo.name.isNotEmpty()) {
                groupInfo.name != nameEditText.text.toString() && (nameEditText.text.length > 0)
            } else {
                groupInfo.name != nameEditText.text.toString()
            }
        } else {
            false
        }
        // 修改了群简介
        val modifyIntro = if (groupInfo.pendingIntro.isNullOrEmpty()) {
            if (groupInfo.intro.isNotEmpty()) {
                groupInfo.intro != contentEditText.text.toString() && (contentEditText.text.length > 0)
            } else {
                groupInfo.intro != contentEditText.text.toString()
            }
        } else {
            false
        }
        // 修改了群头像
        val modifyLogo = if (groupInfo.pendingLogoUrl.isNullOrEmpty()) {
            if (url.isNotEmpty()) {
                groupInfo.logoUrl != url
            } else {
                false
            }
        } else {
            false
        }
        // Disabling uses isClickable plus the faded background; the view itself stays enabled.
        if (!modifyName && !modifyIntro && !modifyLogo) {
            confirmText.background = ResourcesCompat.getDrawable(requireContext().resources, R.drawable.groupchat_shape_corner_30_66ff833a, null)
            confirmText.isClickable = false
        } else {
            confirmText.background = ResourcesCompat.getDrawable(requireContext().resources, R.drawable.groupchat_shape_corner_30_ff9245, null)
            confirmText.isClickable = true
        }
    }

    /**
     * The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed while the
     * fragment lives on.
     */
    private fun observeViewModel() {
        viewModel.loadGroupInfo(groupId)
        val lifecycleOwner = viewLifecycleOwner
        viewModel.groupInfo.observe(lifecycleOwner) {
            applyGroupInfo(it)
        }
        viewModel.refresh(true)
    }

    /**
     * For each of the logo, name and intro, a non-empty pending value wins and the review text and
     * mask are shown. Otherwise the approved value is shown and both are hidden.
     */
    private fun applyGroupInfo(info: ClientChat.GroupInfo) {
        if (info.pendingLogoUrl.isNullOrEmpty()) {
            tempLogo = info.logoUrl
            ImageLoader.loadImage(info.logoUrl, logoImage, 10, 80, 80)        // 待审核中显示待审核图片还是展示通过的图片
            ViewUtils.hide(logoMaskImage)
            ViewUtils.hide(logoReviewText)
        } else {
            tempLogo = info.pendingLogoUrl
            ImageLoader.loadImage(info.pendingLogoUrl, logoImage, 10, 80, 80)
            ViewUtils.show(logoMaskImage)
            ViewUtils.show(logoReviewText)
        }
        if (info.pendingName.isNullOrEmpty()) {
            tempName = info.name
            // setText fires the name watcher, which refreshes the counter and calls
            // updateConfirmButton.
            nameEditText.setText(info.name)
            ViewUtils.hide(nameReviewText)
            ViewUtils.hide(nameMaskView)
        } else {
            tempName = info.pendingName
            nameEditText.setText(info.pendingName)
            ViewUtils.show(nameReviewText)
            ViewUtils.show(nameMaskView)
            // While the name is under review, the mask over the field answers taps with the
            // reviewing hint.
            nameMaskView.setClickListener {
                ufdc5_2.ﴯ(R.string.groupchat_reviewing_hint)
            }
        }
        if (info.pendingIntro.isNullOrEmpty()) {
            tempIntro = info.intro
            contentEditText.setText(info.intro)
            ViewUtils.hide(contentReviewText)
            ViewUtils.hide(contentMaskView)
        } else {
            tempIntro = info.pendingIntro
            contentEditText.setText(info.pendingIntro)
            ViewUtils.show(contentReviewText)
            ViewUtils.show(contentMaskView)
            contentMaskView.setClickListener {
                ufdc5_2.ﴯ(R.string.groupchat_reviewing_hint)
            }
        }
        // Runs once more after all three fields are set, so the result uses the final text and the
        // current url.
        updateConfirmButton()
    }

    private fun onBackClick(view: View) {
        requireActivity().finish()
    }

    /**
     * 点击logo
     */
    private fun onLogoClick(view: View) {
        // Request code 1 sends the picked image to the first branch of onActivityResult.
        ServiceLocator.get(IFamilyCall::class.java)?.pickImage(this, 1)
    }

    /**
     * Chains two results: request 1 reads "IMG_PATH" and starts cropping with request 2, and
     * request 2 reads "path" and uploads it. A result other than RESULT_OK, null data or a missing
     * extra ends the chain without any message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.let { intent ->
                        val p = intent.getStringExtra("IMG_PATH")
                        p?.let { path ->
                            if (context != null) {
                                // Skipped if the fragment is no longer attached to a context.
                                ServiceLocator.get(IFamilyCall::class.java)?.cutImageActivityForResult(this, path, 2)
                            }
                        }
                    }
                }
            }
            2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.let { intent ->
                        val p = intent.getStringExtra("path")
                        p?.let { path ->
                            if (context != null) {
                                ServiceLocator.get(IFamilyCall::class.java)?.uploadImg(requireContext(), path, object : IUploadResult {
                                    override fun success(urlImg: String) {
                                        // The upload may finish after the fragment is detached. In
                                        // that case the url is not stored and nothing is drawn.
                                        if (context == null) return
                                        // Shows the uploaded image as a preview before submit; the
                                        // server logo changes only after confirm.
                                        ImageLoader.loadImage(urlImg, logoImage, 10, 80, 80, false)
                                        url = urlImg
                                        updateConfirmButton()
                                    }

                                    override fun fail(msg: String?) {
                                        // url keeps its previous value, so the confirm state is
                                        // unchanged after a failed upload.
                                        Logger.info("GroupEditFragment", "uploadImg $msg")
                                        ufdc5_2.ﴦ(msg ?: "上传图片失败")
                                    }
                                })
                            }
                        }
                    }
                }
            }
        }
    }

    companion object
}
