// Stand-in for the Thunder RTC SDK (not available): where a uid's video is drawn.
package com.thunder.livesdk

class ThunderVideoCanvas(@JvmField val mView: Any?, @JvmField val renderMode: Int, @JvmField val uid: String?)
