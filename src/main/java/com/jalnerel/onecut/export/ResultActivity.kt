/*
 * Shows the screen reached after an export. onCreate reads the ExportEntity from the intent
 * extras, stops the notification service, shows a comment dialog and routes four views to onClick.
 * The close view finishes the activity. Each of the three share views logs an event, turns the
 * exported file cmdEntity.out into a Uri, and sends a video share intent aimed at one app package.
 */
package com.jalnerel.onecut.export

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syretor.android.framework.ui.activity.SyretorActivity
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.analytics.EventTracker
import com.jalnerel.onecut.export.share.ShareHelper
import com.jalnerel.onecut.export.share.ShareIntent
import com.jalnerel.onecut.export.model.ExportEntity
import com.jalnerel.onecut.export.notify.NotifyService
import com.jalnerel.onecut.tool.CommentDialogTool
import com.picas.onecut.R
import java.io.File

class ResultActivity : SyretorActivity(), View.OnClickListener {

    private lateinit var cmdEntity: ExportEntity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.c4)
        // The extras must exist and hold an ExportEntity under "cmdEntity"; otherwise the !! or
        // the cast throws and the activity fails on launch.
        cmdEntity = intent.extras!!.getSerializable("cmdEntity") as ExportEntity
        LogWriter.writeMessage("zx-No")
        // A missing "from" key reads as 0, so only an explicit 1 (launch from the notification)
        // logs the click event.
        if (intent.extras!!.getInt("from") == 1) {//通知点击
            EventTracker.getInstance().logEvent("notification_click")
        }


        //用户主动点到了这个页面,那么通知应该结束了
        stopService(Intent(this, NotifyService::class.java))

        CommentDialogTool.getInstance().showCommentDialog(this)
        // All four views share this activity as their listener, and onClick tells them apart by
        // view id.
        findViewById<FrameLayout>(R.id.ga).setOnClickListener(this)
        findViewById<TextView>(R.id.ie).setOnClickListener(this)
        findViewById<TextView>(R.id.ig).setOnClickListener(this)
        findViewById<TextView>(R.id.resultShareInstagram).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null view or an id not listed here matches no branch and does nothing.
        when (v?.id) {
            R.id.ga -> {
                finish()
            }
            R.id.ie -> {
                EventTracker.getInstance().logEvent("share_fb")
                ShareHelper.apply {
                    // The exported file is shared; if toUri gives null, nothing is shared
                    // and no chooser is shown.
                    toUri(this@ResultActivity, "video/*", File(cmdEntity.out))?.let { uri ->
                        ShareIntent.Builder(this@ResultActivity).apply {
                            type = "video/*"
                            this.uri = uri
                            // Aims the share at the Facebook app package; the YouTube and
                            // Instagram branches differ only in this package and the logged event
                            // name.
                            target("com.facebook.katana", "")
                            chooserTitle = getString(R.string.share_pop_title)
                        }.build().send()
                    }
                }
            }
            R.id.ig -> {
                EventTracker.getInstance().logEvent("share_youtube")
                ShareHelper.apply {
                    // Same flow as the Facebook branch: a null Uri means no intent is built or
                    // sent.
                    toUri(this@ResultActivity, "video/*", File(cmdEntity.out))?.let { uri ->
                        ShareIntent.Builder(this@ResultActivity).apply {
                            type = "video/*"
                            this.uri = uri
                            target("com.google.android.youtube", "")
                            chooserTitle = getString(R.string.share_pop_title)
                        }.build().send()
                    }
                }
            }
            R.id.resultShareInstagram -> {
                EventTracker.getInstance().logEvent("share_ins")
                ShareHelper.apply {
                    toUri(this@ResultActivity, "video/*", File(cmdEntity.out))?.let { uri ->
                        ShareIntent.Builder(this@ResultActivity).apply {
                            type = "video/*"
                            this.uri = uri
                            // Instagram package; the type, uri and chooser title are set the same
                            // way as in the other two branches.
                            target("com.instagram.android", "")
                            chooserTitle = getString(R.string.share_pop_title)
                        }.build().send()
                    }
                }
            }
        }
    }

}
