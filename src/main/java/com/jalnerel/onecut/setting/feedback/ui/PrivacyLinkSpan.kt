/*
 * Clickable text span that opens the privacy URL through ToolUtils.openUrl.
 */
package com.jalnerel.onecut.setting.feedback.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.jalnerel.onecut.AppUrls
import com.jalnerel.onecut.tool.ToolUtils

class PrivacyLinkSpan internal constructor() : ClickableSpan() {
    override fun onClick(widget: View) {
        ToolUtils.openUrl(AppUrls.privacyUrl)
    }

    /**
     * The superclass is not called, so the default link colour and underline are not applied, and
     * the text colour comes from other spans.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
        ds.clearShadowLayer()
    }
}
