/*
 * A menu screen with two tappable rows: one opens ChangePasswordActivity, the other opens
 * WebActivity with a page address attached to the Intent.
 */
package com.jalrevia.lu

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout

class MoreActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more)
        setupActionBar(findViewById(R.id.toolbar))
        initView()
    }

    private fun initView() {
        findViewById<ConstraintLayout>(R.id.constraintLayout2).setOnClickListener {
            startActivity(Intent(this, ChangePasswordActivity::class.java))
        }
        findViewById<ConstraintLayout>(R.id.constraintLayout1).setOnClickListener {
            startActivity(Intent(this, WebActivity::class.java).apply {
                // The address goes in the EXTRA_TEXT extra, so the receiving screen has to read
                // that same key to get it.
                putExtra(Intent.EXTRA_TEXT, "http://www.app.example/api/h5/show_common_problem.php")
            })
        }
    }
}
