// Stand-in for the image picker SDK (not available): the picked items' receiver.
package com.yy.imagepicker.image.callback

import com.yy.imagepicker.image.bean.ImageItem

interface PickerCallback {
    fun onSuccess(selectPhotoList: ArrayList<ImageItem>)
    fun onCancel() {}
    fun onPermissionDenied() {}
}
