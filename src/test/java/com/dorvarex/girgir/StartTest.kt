package com.dorvarex.girgir

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.framework.setting.Env
import com.dorvarex.girgir.framework.util.LaunchTrace
import com.dorvarex.girgir.home.MainActivity
import env.EnvManager
import net.slog.SLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * The start: boots the app from the launcher intent, prints what the first screen shows and
 * saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {

    @Test
    fun launcherShowsTheMainScreenAfterTheLaunchTasks() {
        val activity = launch()
        val texts = visibleTexts(activity.window.decorView)
        println("Visible texts: $texts")
        save(activity.window.decorView, File("target/start.png"))

        assertTrue(activity is MainActivity)
        assertEquals(listOf("首页", "房间", "消息", "我的"), texts)
        // The launch tasks ran and left their effects: logging bound, env chosen, config loaded.
        assertTrue(LaunchTrace.marks.any { it.first == "SyncLaunchTaskMain run end" })
        assertNotNull(SLog.getLogger("start"))
        assertEquals(Env.PRODUCT, EnvManager.env)
        assertTrue(AppConfigV2.isOn(AppConfigKey.USE_GSLB_SWITCH))
    }

    @Test
    fun aTabTapSelectsIt() {
        val activity = launch() as MainActivity
        activity.findViewById<View>(R.id.main_tab_mine)!!.performClick()
        assertEquals(FragmentTab.MINE, activity.currentTab)
        assertTrue(activity.findViewById<View>(R.id.main_tab_mine)!!.isSelected)
    }

    companion object {
        /** Starts the app the way the launcher does and waits for its background launch tasks. */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication() as GirgirApplication
            assertTrue(app.launchTasks.await(20, TimeUnit.SECONDS))
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            ShadowLooper.idleMainLooper()
            return activity
        }

        fun visibleTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun save(view: View, file: File) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
