package com.dorvarex.girgir.videobeauty.bean

/** A beauty resource (an AR sticker pack): where it comes from and whether it is on the device. */
class BeautyFileWrapper {
    enum class FileState { NONE, DOWNLAODING, DONE }

    @JvmField var id = 0
    @JvmField var name: String? = null
    @JvmField var url: String? = null
    @JvmField var md5: String? = null
    @JvmField var fileState = FileState.NONE
    /** The unpacked pack's folder, once it is on the device. */
    @JvmField var beautyFilePath: String? = null

    /** Downloaded and unpacked. */
    fun isValid(): Boolean = fileState == FileState.DONE && !beautyFilePath.isNullOrEmpty()

    override fun toString(): String = "BeautyFileWrapper(id=$id, name=$name, state=$fileState)"
}
