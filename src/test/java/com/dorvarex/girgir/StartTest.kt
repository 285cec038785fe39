package com.dorvarex.girgir

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.framework.setting.Env
import com.dorvarex.girgir.framework.util.LaunchTrace
import com.dorvarex.girgir.home.MainActivity
import com.dorvarex.girgir.login.activity.LoginActivity
import com.irpcservice.IRPCService
import com.irpcservice.LocalRPCService
import env.EnvManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.slog.SLog
import service.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

/**
 * The start: boots the app from the launcher intent, logs in, prints what the main screen shows
 * and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {

    @After
    fun endLogin() {
        endConnection()
    }

    @Test
    fun launcherShowsTheMainScreenAfterTheLaunchTasks() {
        val activity = logIn()
        val texts = visibleTexts(activity.window.decorView)
        println("Visible texts: $texts")
        save(activity.window.decorView, File("target/start.png"))

        assertTrue(activity is MainActivity)
        assertEquals(listOf("首页", "房间", "消息", "我的"), texts.takeLast(4))
        // The launch tasks ran and left their effects: logging bound, env chosen, config loaded.
        assertTrue(LaunchTrace.marks.any { it.first == "SyncLaunchTaskMain run end" })
        assertNotNull(SLog.getLogger("start"))
        assertEquals(Env.PRODUCT, EnvManager.env)
        assertTrue(AppConfigV2.isOn(AppConfigKey.USE_GSLB_SWITCH))
    }

    @Test
    fun aTabTapSelectsIt() {
        val activity = logIn() as MainActivity
        activity.findViewById<View>(R.id.main_tab_mine)!!.performClick()
        assertEquals(FragmentTab.MINE, activity.currentTab)
        assertTrue(activity.findViewById<View>(R.id.main_tab_mine)!!.isSelected)
    }

    companion object {
        /**
         * Starts the app the way the launcher does and waits for its background launch tasks; gives
         * the screen the user sees (the login page for a user who is not logged in).
         */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication() as GirgirApplication
            assertTrue(app.launchTasks.await(20, TimeUnit.SECONDS))
            return follow(open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
        }

        private val controllers = LinkedHashMap<Activity, ActivityController<Activity>>()

        /** Opens [intent]'s activity; the activities that finished meanwhile are destroyed. */
        fun open(intent: Intent): Activity {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val controller = Robolectric.buildActivity(type, intent).setup()
            controllers[controller.get()] = controller
            ShadowLooper.idleMainLooper()
            controllers.filterKeys { it.isFinishing && !it.isDestroyed }.values.forEach { it.pause().stop().destroy() }
            return controller.get()
        }

        fun controller(activity: Activity) = controllers.getValue(activity)

        /** The screen after [activity]: the one it started if it finished. */
        fun follow(activity: Activity): Activity =
            if (activity.isFinishing) shadowOf(activity.application).nextStartedActivity?.let(::open) ?: activity else activity

        /** The activity started last, opened; null when none was started. */
        fun started(): Activity? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let(::open)

        /**
         * Starts the app and logs in the way a user does: agrees to the privacy policy, then logs
         * in with [phone] and [code] on the login page [screen]. Gives the main screen when the
         * login succeeds, else the login page.
         */
        fun logIn(phone: String = "13800000001", code: String = "2468", screen: Activity = launch()): Activity {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
            val login = screen as LoginActivity
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            dialogView(login, "PrivacyDialog")?.findViewById<View>(R.id.tv_privacy_agree)?.performClick()
            return logIn(login, R.id.tv_phone_login, R.id.et_code, phone, code)
        }

        /** On the login page: opens the page [pageButton], types [phone] and [secret] into [secretField], ticks the agreement box, taps login. */
        fun logIn(login: LoginActivity, pageButton: Int, secretField: Int, phone: String, secret: String): Activity {
            login.requireViewById<View>(pageButton).performClick()
            ShadowLooper.idleMainLooper()
            login.requireViewById<EditText>(R.id.et_phone).setText(phone)
            login.requireViewById<EditText>(secretField).setText(secret)
            login.requireViewById<View>(R.id.iv_privacy_check).performClick()
            login.requireViewById<View>(R.id.tv_login).performClick()
            ShadowLooper.idleMainLooper()
            return started() ?: login
        }

        /** The view of the dialog shown under [tag], if it shows. */
        fun dialogView(activity: FragmentActivity, tag: String): View? {
            ShadowLooper.idleMainLooper()
            return (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.view
        }

        /** Ends the test's login on its connection, so that the server kicks nobody in later tests. */
        fun endConnection() {
            (ServiceLocator.find(IRPCService::class.java) as? LocalRPCService)?.logout()
            controllers.clear()
        }

        fun visibleTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /**
         * Runs [block] on the main thread, idling its looper (where the server's answers come) until the block ends;
         * the block's steps run between the looper's messages, so that a step may idle it in turn.
         */
        fun <T> onMain(block: suspend () -> T): T {
            val steps = LinkedBlockingQueue<Runnable>()
            val result = CoroutineScope(object : CoroutineDispatcher() {
                override fun dispatch(context: CoroutineContext, block: Runnable) { steps.add(block) }
            }).async { block() }
            repeat(500) {
                ShadowLooper.idleMainLooper()
                while (steps.isNotEmpty()) steps.poll()!!.run().also { ShadowLooper.idleMainLooper() }
                if (result.isCompleted) return runBlocking { result.await() }
                Thread.sleep(20)
            }
            throw AssertionError("not done")
        }

        fun save(view: View, file: File) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
