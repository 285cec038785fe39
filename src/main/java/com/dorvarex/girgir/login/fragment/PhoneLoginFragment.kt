/*
 * Shows the SMS-code login form and, on a login tap, hands the login to the host activity. The tap
 * passes way number 2, the privacy checkbox view and LoginType.SMS to LoginActivity.gotoLogin,
 * with a lambda that calls loginSms on the activity-scoped LoginViewModel. Both the phone number
 * and the code are trimmed first.
 */
package com.dorvarex.girgir.login.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.dorvarex.girgir.login.R
import com.dorvarex.girgir.login.activity.LoginActivity
import com.dorvarex.girgir.login.viewmodel.LoginViewModel

/** Logging in with the phone number and the SMS code sent to it. */
class PhoneLoginFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.login_fragment_phone, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Throws ClassCastException unless the host is LoginActivity.
        val act = requireActivity() as LoginActivity
        // The activity-scoped provider gives the LoginViewModel instance that the activity and the
        // other login fragments share.
        val viewModel = ViewModelProvider(act).get(LoginViewModel::class.java)
        val check = LoginMainPageFragment.privacyCheck(view)
        val phone = view.requireViewById<EditText>(R.id.et_phone)
        val code = view.requireViewById<EditText>(R.id.et_code)
        view.requireViewById<View>(R.id.tv_login).setOnClickListener {
            act.gotoLogin(2, check, LoginActivity.LoginType.SMS) {
                // Runs only when gotoLogin invokes the lambda; input is read at that moment, not
                // at view creation.
                viewModel.loginSms(phone.text.toString().trim(), code.text.toString().trim())
            }
        }
    }
}
