/*
 * Hosts a face identification flow on one screen whose content fragment is chosen by
 * FaceIdentifyViewModel. The view model publishes FragmentBundle values, and the activity observes
 * them, maps each tag to a registered fragment class, swaps that fragment into the container and
 * sends a Hiido event. The intent extras from and canSkip, read once in initView, decide whether a
 * skip button appears and how back behaves. currentTag, set on each swap, drives back handling and
 * back-button visibility. Leaving the screen posts FaceCartifySuccessEvent through Sly, with true
 * on skip or confirmation and false on back.
 */
package com.dorvarex.girgir.faceidentify

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dorvarex.girgir.faceidentify.api.FaceCartifySuccessEvent
import com.dorvarex.girgir.faceidentify.api.IFaceIdentifyService
import com.dorvarex.girgir.faceidentify.fragment.FaceIdentifyReviewFailFragment
import com.dorvarex.girgir.faceidentify.fragment.FaceIdentifyReviewSuccessFragment
import com.dorvarex.girgir.faceidentify.fragment.FaceIdentifyReviewingFragment
import com.dorvarex.girgir.faceidentify.fragment.FaceIdentifyStartFragment
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.widget.ViewClickUtil
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.home.api.IHomeService
import com.yy.imagepicker.image.transit.PickerTransitFragment
import log.Logger
import service.ServiceLocator
import tv.athena.core.sly.Sly
import java.util.concurrent.ConcurrentHashMap

class FaceIdentifyActivity : BaseActivity() {

    companion object{

        const val ARGS_FROM = "ARGS_FROM"

        private const val CAN_SKIP = "CAN_SKIP"

        /**
         * If context is null, the safe call starts nothing; from should be an
         * IFaceIdentifyService.From value, since it is compared against those values later.
         */
        fun start(context: Context?,from:Int, canSkip:Boolean) {
            val intent = Intent(context, FaceIdentifyActivity::class.java)
            intent.putExtra(ARGS_FROM, from)
            intent.putExtra(CAN_SKIP, canSkip)
            context?.startActivity(intent)
        }
    }

    var canSkip = false
    var viewModel: FaceIdentifyViewModel? = null
    /**
     * Holds only four tags: START, REVIEWING, REVIEWFAIL and REVIEWSUCCESS. A bundle whose tag has
     * no entry here is logged and reported but shows no fragment.
     */
    val fragmentClasses: ConcurrentHashMap<FaceIdentifyViewModel.FragmentTag, Class<out Fragment>> =
            ConcurrentHashMap()
    /**
     * Updated only when showFragment actually instantiates a fragment, so it follows the last
     * fragment shown rather than the last bundle received.
     */
    var currentTag: FaceIdentifyViewModel.FragmentTag = FaceIdentifyViewModel.FragmentTag.START
    var from = IFaceIdentifyService.From.ME.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faceindentify)
        initView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only top-level fragments are listed here; dispatchActivityResult walks their children
        // recursively.
        val fragments: List<Fragment> = supportFragmentManager.fragments
        fragments.forEach {
            dispatchActivityResult(it,requestCode,resultCode,data)
        }
    }

    fun initView() {
        viewModel = ViewModelProviders.of(this)
                ?.get(FaceIdentifyViewModel::class.java)
        // If the extra is missing, from becomes -1, which matches no From value and so takes the
        // default back behaviour.
        from = intent.getIntExtra(ARGS_FROM, -1)
        canSkip = intent.getBooleanExtra(CAN_SKIP, false)
        if (canSkip) {
            findViewById<TextView>(R.id.faceidentify_jump).visibility = View.VISIBLE
            ViewClickUtil.throttleClick(findViewById<TextView>(R.id.faceidentify_jump)) {
                Sly.滑.滑(FaceCartifySuccessEvent(true))
                finish()
            }
        }
        // Other flows leave ll_back as the layout defines it until the first fragment swap calls
        // updateBackVisibility.
        if (from == IFaceIdentifyService.From.REGISTER_USER_INFO_CONFIRM.value) {
            updateBackVisibility()
        }
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener { onBackClick(it) }
        registerFragments()
    }


    override fun onBackPressed() {
        if (handleBack()) {
            Logger.info("FaceIdentifyActivity", "has already handle back,just return")
            return
        }
        if(from == IFaceIdentifyService.From.REGISTER_USER_INFO_CONFIRM.value){
            ToastUtil.showToast(R.string.real_identify_back_tips)
            return
        }
        Sly.滑.滑(FaceCartifySuccessEvent(false))
        super.onBackPressed()
    }

    fun onBackClick(view: View){
        if (handleBack()) {
            Logger.info("FaceIdentifyActivity", "has already handle back,just return")
            return
        }
        Sly.滑.滑(FaceCartifySuccessEvent(false))
        if(ActivityTracker.getMainActivity()==null){
            ServiceLocator.getService(IHomeService::class.java)?.startMainActivity(this)
        }
        finish()
    }

    fun registerFragments(){
        // Classes are registered before the observers are attached and start() is called, so the
        // lookup in showFragment finds any bundle the view model delivers.
        fragmentClasses[FaceIdentifyViewModel.FragmentTag.START] = FaceIdentifyStartFragment::class.java
        fragmentClasses[FaceIdentifyViewModel.FragmentTag.REVIEWING] = FaceIdentifyReviewingFragment::class.java
        fragmentClasses[FaceIdentifyViewModel.FragmentTag.REVIEWFAIL] = FaceIdentifyReviewFailFragment::class.java
        fragmentClasses[FaceIdentifyViewModel.FragmentTag.REVIEWSUCCESS] = FaceIdentifyReviewSuccessFragment::class.java
        viewModel?.getFragmentBundle()?.observe(this, Observer<FaceIdentifyViewModel.FragmentBundle?> {
            onFragmentBundle(it)
        })
        viewModel?.getConfirmResult()?.observe(this, Observer<Boolean> {
            onConfirmResult(it)
        })
        viewModel?.start()
    }

    /**
     * The success value is ignored: in the register-confirm flow any confirm result posts true and
     * closes the screen, and other flows do nothing.
     */
    fun onConfirmResult(success:Boolean?){
        if(from == IFaceIdentifyService.From.REGISTER_USER_INFO_CONFIRM.value){
            Sly.滑.滑(FaceCartifySuccessEvent(true))
            finish()
        }
    }

    fun onFragmentBundle(bundle: FaceIdentifyViewModel.FragmentBundle?) {
        bundle?.let {
            showFragment(it)
        }
    }

    fun updateBackVisibility() {
        // In the register-confirm flow, back is shown only while IDENTIFYING. Every other flow
        // keeps it visible.
        if (from == IFaceIdentifyService.From.REGISTER_USER_INFO_CONFIRM.value) {
            if(currentTag == FaceIdentifyViewModel.FragmentTag.IDENTIFYING){
                findViewById<LinearLayout>(R.id.ll_back).visibility = View.VISIBLE
            }else{
                findViewById<LinearLayout>(R.id.ll_back).visibility = View.GONE
            }
        }else{
            findViewById<LinearLayout>(R.id.ll_back).visibility = View.VISIBLE
        }
    }

    fun reportFragmentShown(bundle: FaceIdentifyViewModel.FragmentBundle){
        // Tags map to key1 as follows: START is 1, IDENTIFYING is 2, REVIEWING is 3, REVIEWSUCCESS
        // is 4 and REVIEWFAIL is 5.
        var key1 = "1"
        when(bundle.tag){
            FaceIdentifyViewModel.FragmentTag.START -> {
                key1 = "1"
                // The skip button hidden on success is shown again if the flow returns to START,
                // but only when skipping is allowed.
                if(canSkip) {
                    findViewById<TextView>(R.id.faceidentify_jump)?.visibility = View.VISIBLE
                }
            }
            FaceIdentifyViewModel.FragmentTag.IDENTIFYING -> {
                key1 = "2"
            }
            FaceIdentifyViewModel.FragmentTag.REVIEWING -> {
                key1 = "3"
            }
            FaceIdentifyViewModel.FragmentTag.REVIEWFAIL -> {
                key1 = "5"
            }
            FaceIdentifyViewModel.FragmentTag.REVIEWSUCCESS -> {
                key1 = "4"
                findViewById<TextView>(R.id.faceidentify_jump)?.visibility = View.GONE
            }
        }
        // The raw extra is reported here, defaulting to 1, unlike the field from, which defaults
        // to -1.
        val key3 = intent.getIntExtra(ARGS_FROM, 1).toString()
        Logger.info("FaceIdentifyActivity","showFragment,key1:$key1,key3:$key3")
        // Success ("4") is logged but never sent as event 0001.
        if (key1 != "4") ServiceLocator.getService(IHiido::class.java)?.sendEvent("21301", "0001", key1, "", key3)
    }

    /**
     * Sends event 0002 with the state the user is leaving. A null bundle or START falls through to
     * key1 "1", and key3 is fixed at "5".
     */
    fun reportCurrentState(){
        var key1 = "1"
        val data = viewModel?.getFragmentBundle()?.value
        when (data?.tag) {
            FaceIdentifyViewModel.FragmentTag.IDENTIFYING -> {
                key1 = "2"
            }
            FaceIdentifyViewModel.FragmentTag.REVIEWING -> {
                key1 = "3"
            }
            FaceIdentifyViewModel.FragmentTag.REVIEWFAIL -> {
                key1 = "5"
            }
            FaceIdentifyViewModel.FragmentTag.REVIEWSUCCESS -> {
                key1 = "4"
            }
            else -> {}
        }
        val key3 = "5"
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("21301", "0002", key1, key3)
    }

    // While identifying, back returns to a previous step instead of leaving the screen
    fun handleBack():Boolean{
        // Reports on every back press, including ones this method does not consume.
        reportCurrentState()
        if(currentTag == FaceIdentifyViewModel.FragmentTag.IDENTIFYING){
            // After an identification attempt, back goes to the fail screen; before any attempt,
            // it goes to START. Either way, returning true stops the activity from closing.
            if (viewModel?.hasIdentified() == true) {
                viewModel?.switchFragment(FaceIdentifyViewModel.FragmentTag.REVIEWFAIL)
            } else {
                viewModel?.switchFragment(FaceIdentifyViewModel.FragmentTag.START)
            }
            return true
        }
        return false
    }

    // Forwards the result down the fragment tree, skipping the image picker's transit fragment
    fun dispatchActivityResult(fragment: Fragment, requestCode: Int, resultCode: Int, data: Intent?){
        // Returning here also skips the picker fragment's children, since the recursion below is
        // never reached for it.
        if (fragment is PickerTransitFragment) return
        fragment.onActivityResult(requestCode, resultCode, data)
        val fragments = fragment.childFragmentManager.fragments
        fragments.forEach {
            dispatchActivityResult(it,requestCode,resultCode,data)
        }
    }

    fun showFragment(showTag :FaceIdentifyViewModel.FragmentBundle) {
        Logger.info("FaceIdentifyActivity","showFragment,showTag:$showTag")
        reportFragmentShown(showTag)
        // newInstance needs a public no-argument constructor; any data reaches the fragment only
        // through showTag.args.
        val fragment = fragmentClasses[showTag.tag]?.newInstance()
            fragment?.let {
                currentTag = showTag.tag
                it.arguments = showTag.args
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.fl_container, it)
                // Allowing state loss lets the swap commit even after the state has been saved, at
                // the cost of the change possibly being lost on restore.
                transaction.commitAllowingStateLoss()
                updateBackVisibility()
            }
    }
}
