package com.zalsaza.mediaprocess

/** A video filter setting the media engine applies. */
interface IVideoFilter

class FilterModel {
    /** One effect of a colour filter: its name and strength. */
    class Effect(@JvmField var name: String? = null, @JvmField var level: Float = 0f)

    /** Whether the native media library failed to load for a mismatched ABI. */
    object NativeState {
        @Volatile
        @JvmStatic
        var abiMismatch = false
    }
}
