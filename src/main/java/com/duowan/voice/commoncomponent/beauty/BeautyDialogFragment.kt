package com.duowan.voice.commoncomponent.beauty

import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.framework.widget.dialog.CommonBottomDialog
import com.dorvarex.girgir.videobeauty.IVideoBeautyService
import com.duowan.voice.videochat.R
import service.ServiceLocator

/** The beauty menu over a video call, as the room's: 美颜设置 opens the beauty panel, 贴纸设置 the sticker panel. */
class BeautyDialogFragment {
    fun show(activity: FragmentActivity?) {
        activity ?: return
        val service = ServiceLocator.getService(IVideoBeautyService::class.java)
        CommonBottomDialog.Builder(activity)
            .addItem(activity.getString(R.string.beauty_setting)) { service?.beautyApi?.showBeautyFragment(activity) }
            .addItem(activity.getString(R.string.sticker_setting)) { service?.stickerApi?.showStickerFragment(activity) }
            .build().show()
    }
}
