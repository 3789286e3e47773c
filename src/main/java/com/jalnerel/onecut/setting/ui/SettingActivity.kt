/*
 * Runs the settings screen and keeps two switches, watermark and soft decode, in step with
 * MainConfig. onCreate reads the stored flags, fills the version and watermark labels and the
 * switch states, and only then attaches this activity as the checked-change listener. After that,
 * user toggles go through onCheckedChanged, which writes the new value back and logs analytics
 * events. Two small listener classes handle the back and feedback rows.
 */
package com.jalnerel.onecut.setting.ui

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.syretor.android.framework.ui.activity.SyretorActivity
import com.syretor.android.framework.util.Utils
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.analytics.EventTracker
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.setting.feedback.ui.FeedbackActivity
import com.picas.onecut.R

class SettingActivity : SyretorActivity(), CompoundButton.OnCheckedChangeListener {

    /**
     * These are filled from string resources in onCreate, and the watermark label is
     * watermarkFormat with the open or close word formatted into it, so they must be loaded before
     * any toggle reaches onCheckedChanged.
     */
    private var watermarkFormat = ""
    private var watermarkOpenText = ""
    private var watermarkCloseText = ""
    private lateinit var watermarkTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a9)

        watermarkFormat = resources.getString(R.string.setting_watermark)
        watermarkOpenText = resources.getString(R.string.setting_watermark_open)
        watermarkCloseText = resources.getString(R.string.setting_watermark_close)

        Utils.findView<RelativeLayout>(this, R.id.jw).setOnClickListener(BackClickListener(this))
        Utils.findView<RelativeLayout>(this, R.id.jy).setOnClickListener(FeedbackClickListener(this))
        Utils.findView<TextView>(this, R.id.jx).text = "V" + OneCut.getInstance().versionName
        watermarkTv = Utils.findView(this, R.id.k1)
        watermarkTv.text = if (MainConfig.getInstance().isWaterMark) {
            String.format(watermarkFormat, watermarkOpenText)
        } else {
            String.format(watermarkFormat, watermarkCloseText)
        }

        val watermarkSwitch: SwitchCompat = Utils.findView(this, R.id.k2)
        // The state is set before the listener is attached, so restoring the stored flag does not
        // call onCheckedChanged, write MainConfig again or log an event.
        watermarkSwitch.isChecked = MainConfig.getInstance().isWaterMark
        watermarkSwitch.setOnCheckedChangeListener(this)
        val softDecodeSwitch: SwitchCompat = Utils.findView(this, R.id.jz)
        softDecodeSwitch.isChecked = MainConfig.getInstance().isSoftDecode
        softDecodeSwitch.setOnCheckedChangeListener(this)
    }

    /**
     * Picks the action by view id. k2 stores the watermark flag and rewrites the label, logging an
     * event only when it is turned off. jz logs on or off and then stores the soft decode flag.
     * Any other id is ignored.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.k2 -> {
                MainConfig.getInstance().isWaterMark = isChecked
                if (isChecked) {
                    watermarkTv.text = String.format(watermarkFormat, watermarkOpenText)
                } else {
                    EventTracker.instance.logEvent("watermark_close")
                    watermarkTv.text = String.format(watermarkFormat, watermarkCloseText)
                }
            }
            R.id.jz -> {
                if (isChecked) {
                    EventTracker.instance.logEvent("soft_decode_on")
                } else {
                    EventTracker.instance.logEvent("soft_decode_off")
                }
                MainConfig.getInstance().isSoftDecode = isChecked
            }
            else -> {}
        }
    }

    private class BackClickListener(private val activity: SettingActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            activity.onBackPressed()
        }
    }

    private class FeedbackClickListener(private val activity: SettingActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            EventTracker.instance.logEvent("feedback_click")
            SyretorActivity.launch(activity, FeedbackActivity::class.java)
        }
    }

}
