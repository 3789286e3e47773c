/*
 * Drives the feedback screen. onInitialize looks up the email, content and submit views, fills in
 * the email and sets up a horizontal picture strip whose taps ask for image-read permission. Once
 * permission is granted, onPermissionsGranted opens BasePicSelectActivity. updatePicture appends a
 * path to the adapter's list or replaces the one at selectedPosition. submit checks the form on
 * the main thread and copies the picture paths. It then writes the pictures as JPEGs into the
 * feedback folder and calls EmailManager.sendFeedback on a background thread, and returns to the
 * UI thread to report the outcome.
 */
package com.jalnerel.onecut.setting.feedback.presenter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.syretor.android.framework.ui.activity.ActivityController
import com.syretor.android.framework.util.ToastUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.setting.feedback.album.PicPickerAdapter
import com.jalnerel.onecut.setting.feedback.email.EmailManager
import com.jalnerel.onecut.setting.feedback.email.ImageUtils
import com.jalnerel.onecut.setting.feedback.ui.BasePicSelectActivity
import com.jalnerel.onecut.setting.feedback.view.PicSelectView
import com.picas.onecut.R
import org.jetbrains.anko.doAsync
import java.io.File
import java.io.FileOutputStream

/**
 * The feedback form: email, content, up to three pictures, submit.
 */
class FeedbackPresenter(view: PicSelectView) : ActivityController<PicSelectView>(view) {

    val tag = "FeedbackPresenter"
    val mActivity: Activity = view.activity
    val recyclerViewAdapter = PicPickerAdapter()
    /**
     * The strip position whose picture the picker replaces; the add cell's position appends.
     */
    var selectedPosition = 0
    /**
     * These three are set in onInitialize; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var emailEdit: EditText
    private lateinit var contentEdit: EditText
    private lateinit var submitBtn: View

    override fun onInitialize(intent: Bundle?) {
        super.onInitialize(intent)
        emailEdit = mActivity.findViewById(R.id.feedback_email)
        contentEdit = mActivity.findViewById(R.id.feedback_content)
        submitBtn = mActivity.findViewById(R.id.feedback_submit)
        // Uses the saved address, or the account email when the saved one is empty. Because submit
        // saves whatever was typed, even an empty string, a cleared field shows the account email
        // next time.
        emailEdit.setText(MainConfig.instance.getUserEmailAddress().ifEmpty { EmailManager.getAccountEmail() })
        mActivity.findViewById<RecyclerView>(R.id.feedback_pictures).apply {
            layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = recyclerViewAdapter
        }
        recyclerViewAdapter.onItemClickListener = object : PicPickerAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                selectedPosition = position
                // Asks for READ_MEDIA_IMAGES on API 33 (TIRAMISU) and later, where that permission
                // replaced READ_EXTERNAL_STORAGE for images.
                requestPermissions(mActivity.getString(R.string.feedback_pic_permission),
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        submitBtn.setOnClickListener { submit() }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // The picker is started for a result with request code 11.
        mActivity.startActivityForResult(Intent(mActivity, BasePicSelectActivity::class.java), 11)
    }

    fun updatePicture(pictures: List<String>, path: String, add: Boolean) {
        if (add) {
            recyclerViewAdapter.picPaths.add(path)
        } else {
            // selectedPosition must already be an index in picPaths.
            recyclerViewAdapter.picPaths[selectedPosition] = path
        }
        recyclerViewAdapter.notifyDataSetChanged()
    }

    private fun submit() {
        val email = emailEdit.text.toString().trim()
        val content = contentEdit.text.toString().trim()
        if (content.isEmpty()) {
            ToastUtils.show(mActivity, mActivity.getString(R.string.feedback_content_empty))
            return
        }
        if (email.isNotEmpty() && !EmailManager.matchesPattern("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", email)) {
            ToastUtils.show(mActivity, mActivity.getString(R.string.feedback_email_wrong))
            return
        }
        MainConfig.instance.setUserEmailAddress(email)
        // Keeps a second tap from sending twice. Only onFailure turns the form back on; on success
        // the screen closes.
        enableForm(false)
        // Copies the list, so the background loop reads a snapshot that later strip edits can't
        // change.
        val pictures = ArrayList(recyclerViewAdapter.picPaths)
        val title = mActivity.getString(R.string.app_name) + " " +
                mActivity.packageManager.getPackageInfo(mActivity.packageName, 0).versionName
        doAsync {
            // The pictures join the logs in the feedback folder, which EmailManager zips and posts.
            pictures.forEachIndexed { i, path ->
                val bitmap = BitmapFactory.decodeFile(path) ?: return@forEachIndexed
                FileOutputStream(File(LogWriter.getFeedbackDir(), "picture$i.jpg")).use {
                    // Written at JPEG quality 80; when compressToLimit gives null, nothing is
                    // written.
                    ImageUtils.compressToLimit(bitmap)?.compress(Bitmap.CompressFormat.JPEG, 80, it)
                }
            }
            // The callbacks may come on a background thread, so runOnUiThread moves the toast,
            // finish and view changes to the main thread.
            EmailManager.sendFeedback(email, title, content, object : EmailManager.FeedbackCallback {
                override fun onSuccess() = mActivity.runOnUiThread {
                    ToastUtils.show(mActivity, mActivity.getString(R.string.feedback_success))
                    mActivity.finish()
                }

                override fun onFailure(reason: String) = mActivity.runOnUiThread {
                    ToastUtils.show(mActivity, reason)
                    enableForm(true)
                }
            })
        }
    }

    /**
     * Turns picture taps and the submit button off or on together.
     */
    private fun enableForm(enabled: Boolean) {
        recyclerViewAdapter.clickable = enabled
        submitBtn.isEnabled = enabled
    }
}
