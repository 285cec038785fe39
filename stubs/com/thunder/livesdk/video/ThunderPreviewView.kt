// Stand-in for the Thunder RTC SDK (not available): the local preview view, with its surface.
package com.thunder.livesdk.video

import android.content.Context
import android.view.SurfaceView
import android.widget.FrameLayout

class ThunderPreviewView(context: Context?) : FrameLayout(context) {
    val surfaceView: SurfaceView? = SurfaceView(context).also { addView(it) }
}
