/*
 * Shows the password login form and, on a login tap, hands the login to the host activity. The tap
 * passes way number 6, the privacy checkbox view and LoginType.PASSWORD to
 * LoginActivity.gotoLogin, together with a lambda that calls loginPassword on the activity's
 * shared LoginViewModel. The phone number is trimmed; the password is sent as typed.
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

/** Logging in with the phone number and its password. */
class PasswordLoginFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.login_fragment_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast requires the fragment to be hosted by LoginActivity; any other host throws
        // ClassCastException here.
        val act = requireActivity() as LoginActivity
        // Scoped to the activity, so this is the same LoginViewModel instance the activity and the
        // other login fragments see.
        val viewModel = ViewModelProvider(act).get(LoginViewModel::class.java)
        val check = LoginMainPageFragment.privacyCheck(view)
        val phone = view.requireViewById<EditText>(R.id.et_phone)
        val password = view.requireViewById<EditText>(R.id.et_password)
        view.requireViewById<View>(R.id.tv_login).setOnClickListener {
            act.gotoLogin(6, check, LoginActivity.LoginType.PASSWORD) {
                // Runs only when gotoLogin calls it. The password keeps any leading or trailing
                // spaces, unlike the phone number.
                viewModel.loginPassword(phone.text.toString().trim(), password.text.toString())
            }
        }
    }
}
