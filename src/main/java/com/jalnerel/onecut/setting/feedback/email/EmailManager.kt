/*
 * Submits user feedback as a multipart upload. sendFeedback puts the form fields in a map,
 * collectAttachments merges crash logs and zips the small feedback-directory files into
 * upload2.zip, and NetworkClient posts both. The success and failure callbacks both call
 * deleteAttachments, which removes the zip and empties the feedback directory, so logs are
 * discarded after any completed attempt. getAccountEmail and matchesPattern are standalone helpers
 * for the e-mail field.
 */
package com.jalnerel.onecut.setting.feedback.email

import android.accounts.Account
import android.accounts.AccountManager
import com.syretor.android.framework.network.DownloadResult
import com.syretor.android.framework.network.NetworkClient
import com.syretor.android.framework.network.callback.RequestCallback
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.AppUrls
import com.jalnerel.onecut.OneCut
import java.io.File
import java.io.FileNotFoundException
import java.util.regex.Pattern

object EmailManager {

    /**
     * These are the keys under which attachment files go into the upload map. deleteAttachments
     * walks these same keys, so any new attachment needs its key added here to be cleaned up.
     */
    private val attachmentKeys = arrayOf("log_file", "img_file")

    fun sendFeedback(email: String, title: String, content: String, callback: FeedbackCallback) {
        val params = HashMap<String, String>()
        params["type"] = "1"
        params["email"] = email
        params["title"] = title
        params["content"] = content

        val files: HashMap<String, File>
        try {
            // If zipping throws, the caller gets onFailure and nothing is uploaded or deleted.
            files = collectAttachments()
        } catch (e: Exception) {
            callback.onFailure("zip file fail.")
            e.printStackTrace()
            return
        }

        NetworkClient.getInstance().upload(AppUrls.feedbackUrl, params, files,
            object : RequestCallback {
                override fun onSuccess() {
                    LogWriter.writeTagged("zl---EmailManager---")
                    deleteAttachments(files)
                    callback.onSuccess()
                }

                override fun onFailure(result: DownloadResult) {
                    "onFailure---:" + result.detail
                    LogWriter.writeTagged("zl---EmailManager---")
                    deleteAttachments(files)
                    callback.onFailure("提交失败:--" + result.reason)
                }
            })
    }

    @Throws(FileNotFoundException::class)
    private fun collectAttachments(): HashMap<String, File> {
        val result = HashMap<String, File>()

        CrashLogMerger.mergeCrashLogs()

        val fileList = ArrayList<File>()
        val files = LogWriter.getFeedbackDir().listFiles()
        if (files != null) {
            for (file in files) {
                // Files of 1,048,576 bytes or more are deleted instead of attached; a
                // 1,048,575-byte file is kept.
                if (file.length() < 1024 * 1024) {
                    fileList.add(file)
                } else {
                    file.delete()
                }
            }
        }

        // With no files left, no zip is made and the map stays empty, so the upload carries only
        // the form fields.
        if (!fileList.isEmpty()) {
            val targetZip = File(LogWriter.getBaseDir(), "upload2.zip")
            LogZipper.zipFiles(fileList, targetZip)
            result[attachmentKeys[0]] = targetZip
        }

        return result
    }

    fun getAccountEmail(): String {
        // here cannot get email account without "android.permission.GET_ACCOUNTS" permission.
        var accounts: Array<Account>? = null
        try {
            val accountManager = AccountManager.get(OneCut.context)
            accounts = accountManager.accounts
        } catch (e: SecurityException) {
            return ""
        }

        if (accounts == null || accounts.isEmpty()) {
            return ""
        }
        var googleAddress = ""
        var otherEmailAddress = ""
        // Stops at the first com.google account, and until then keeps the first com.android.email
        // account as a fallback. Example: [email a@x, google b@y] returns b@y, [email a@x, email
        // c@z] returns a@x, and a list with neither type returns an empty string.
        for (account in accounts) {
            if ("com.google" == account.type) {
                googleAddress = account.name
                break
            }
            if ("" == otherEmailAddress && "com.android.email" == account.type) {
                otherEmailAddress = account.name
            }
        }

        if ("" != googleAddress) {
            return googleAddress
        }
        return otherEmailAddress
    }

    fun matchesPattern(regex: String, email: String): Boolean {
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(email)
        // matches() requires the whole string to fit, so regex a+ on aab is false; the pattern is
        // recompiled on every call.
        return matcher.matches()
    }

    fun deleteAttachments(attachments: HashMap<String, File>) {
        for (key in attachmentKeys) {
            val file = attachments[key]
            file?.delete()
        }
        // Beyond the keyed files, every entry that listFiles returns for the feedback directory is
        // deleted as well.
        val files = LogWriter.getFeedbackDir().listFiles()
        if (files != null) {
            for (file in files) {
                file.delete()
            }
        }
    }

    interface FeedbackCallback {
        fun onSuccess()

        fun onFailure(reason: String)
    }
}
