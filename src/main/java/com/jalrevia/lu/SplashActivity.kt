/*
 * Shows the splash layout. Three seconds later, posted on the root view, it opens MainActivity and
 * finishes, so Back does not return here.
 */
package com.jalrevia.lu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout

class SplashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)
        findViewById<ConstraintLayout>(R.id.root).postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        },3000)
    }
}
