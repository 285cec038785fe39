package com.dorvarex.girgir.framework.base.ui

import android.os.Bundle
import android.widget.FrameLayout
import com.dorvarex.girgir.framework.platform.BaseActivity

/** A page that only holds the fragment named by the extra "fragmentClass", with the extra "bundle" as its arguments. */
class EmptyActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = android.R.id.custom })
        if (savedInstanceState != null) return
        val name = intent.getStringExtra("fragmentClass") ?: return finish()
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, name).apply {
            arguments = intent.getBundleExtra("bundle")
        }
        supportFragmentManager.beginTransaction().add(android.R.id.custom, fragment).commit()
    }
}
