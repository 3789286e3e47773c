/*
 * Shows the feedback screen, with a close button and a privacy notice whose second part is
 * accent-coloured and opens the privacy URL when tapped. A picked picture comes back in
 * onActivityResult under the "feedback_path" extra, the same key PictureSelectListener sets. The
 * path goes to the presenter's updatePicture, which either appends it or replaces an existing
 * picture.
 */
package com.jalnerel.onecut.setting.feedback.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.widget.RelativeLayout
import android.widget.TextView
import com.syretor.android.framework.util2.LogWriter
import com.syretor.android.framework.ui.activity.ActivityController
import com.syretor.android.framework.ui.activity.SyretorMVPActivity
import com.syretor.android.framework.util.ToastUtils
import com.jalnerel.onecut.setting.feedback.presenter.FeedbackPresenter
import com.jalnerel.onecut.setting.feedback.view.PicSelectView
import com.picas.onecut.R

class FeedbackActivity : SyretorMVPActivity(), PicSelectView {
    private lateinit var presenter: FeedbackPresenter
    private lateinit var tvPrivacy: TextView

    public override fun createPresenter(): ActivityController<*> {
        presenter = FeedbackPresenter(this)
        return presenter
    }

    public override fun onCreate(bundle: Bundle?) {
        setContentView(R.layout.a5)
        super.onCreate(bundle)
        findViewById<RelativeLayout>(R.id.dt).setOnClickListener(FinishClickListener(this))
        tvPrivacy = findViewById(R.id.mk)
        val string = getString(R.string.text_privacy1)
        val string2 = getString(R.string.text_privacy2)
        val spannableString = SpannableString(string + string2)
        // The span starts right after the first string and ends one character before the end of
        // the combined text. For example, lengths 10 and 5 give start 10 and end 14.
        spannableString.setSpan(PrivacyLinkSpan(), string.length, (string.length + string2.length) - 1, 33)
        spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), string.length, (string.length + string2.length) - 1, 33)
        tvPrivacy.text = spannableString
        // Without LinkMovementMethod, the TextView would not pass taps on to PrivacyLinkSpan.
        tvPrivacy.movementMethod = LinkMovementMethod.getInstance()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val feedbackPresenter = presenter
        // Only results for request code 11 that carry an Intent are handled, whatever the result
        // code.
        if (requestCode == 11 && data != null) {
            val tag = feedbackPresenter.tag
            StringBuilder("onActivityResult-\u56fe\u7247\u9009\u62e93-").append(System.currentTimeMillis())
            LogWriter.log(tag)
            val extras = data.extras
            val path = extras?.getString("feedback_path")
            // A missing or empty path shows a toast and leaves the picture list unchanged.
            if (path == null || path.isEmpty()) {
                feedbackPresenter.mActivity.let {
                    ToastUtils.show(it, it.getString(R.string.pic_path_wrong))
                }
                return
            }
            val pictures: List<String> = feedbackPresenter.recyclerViewAdapter.picPaths
            // a position past the end of the list adds the picture, otherwise it replaces one
            if (pictures.size <= feedbackPresenter.selectedPosition) {
                feedbackPresenter.updatePicture(pictures, path, true)
                return
            }
            feedbackPresenter.updatePicture(pictures, path, false)
        }
    }
}
