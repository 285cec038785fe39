package com.dorvarex.girgir.login.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorvarex.girgir.login.R
import com.dorvarex.girgir.login.activity.LoginActivity
import com.dorvarex.girgir.login.util.OneKeyManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import privacy.PrivacyState

/**
 * The login page's first page: one-key login with the SIM's number when the carrier supports it,
 * the phone-code and password pages, WeChat and QQ, and the privacy-agreement box.
 */
class LoginMainPageFragment : Fragment() {

    /** The SIM's masked number, for the one-key login. */
    val phoneNumber: String get() = OneKeyManager.maskedPhone

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.login_fragment_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val act = requireActivity() as LoginActivity
        val check = privacyCheck(view)
        val oneKey = view.requireViewById<TextView>(R.id.tv_one_key)
        oneKey.setOnClickListener { act.tryJumpHome() }
        view.requireViewById<View>(R.id.tv_phone_login).setOnClickListener { act.gotoLogin(1, check, LoginActivity.LoginType.SMS) }
        view.requireViewById<View>(R.id.tv_password_login).setOnClickListener { act.gotoLogin(1, check, LoginActivity.LoginType.PASSWORD) }
        view.requireViewById<View>(R.id.iv_wechat).setOnClickListener { act.gotoLogin(1, check, LoginActivity.LoginType.WECHAT) }
        view.requireViewById<View>(R.id.iv_qq).setOnClickListener { act.gotoLogin(1, check, LoginActivity.LoginType.QQ) }
        // The pre-login asks the carrier, so it waits for the privacy consent (at once when given before).
        viewLifecycleOwner.lifecycleScope.launch {
            PrivacyState.agreed.first { it }
            OneKeyManager.preLogin()
            oneKey.visibility = if (OneKeyManager.isSupported()) View.VISIBLE else View.GONE
            oneKey.text = getString(R.string.login_one_key, phoneNumber)
        }
    }

    companion object {
        /** The privacy-agreement box of a login page: a tap ticks or clears it. */
        internal fun privacyCheck(view: View): ImageView =
            view.requireViewById<ImageView>(R.id.iv_privacy_check).apply { setOnClickListener { isSelected = !isSelected } }
    }
}
