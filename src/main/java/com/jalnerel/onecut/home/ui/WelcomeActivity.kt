/*
 * Splash screen that logs a start event and, after 2000 ms on a Handler bound to the creating
 * thread's looper, opens MainActivity and finishes itself.
 */
package com.jalnerel.onecut.home.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.syretor.android.framework.ui.activity.SyretorActivity
import com.jalnerel.onecut.analytics.EventTracker
import com.picas.onecut.R

/**
 * app启动Activity
 */
class WelcomeActivity : SyretorActivity() {

    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.aa)
        EventTracker.getInstance().logEvent("onecut_start")
        handler.postDelayed({
            startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
            finish()
        }, 2000)
    }

    override fun onDestroy() {
        // Dropping every pending callback stops a screen that was left within two seconds from
        // still launching MainActivity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
