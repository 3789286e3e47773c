package com.jalnerel.onecut.tool

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.tool.ui.CommentGuideActivity
import com.picas.onecut.R

/**
 * Asks for a rating after an export: five stars and a submit that leads to the store page.
 */
class CommentDialogTool private constructor() {

    companion object {
        private val tool = CommentDialogTool()
        private const val WEEK = 7 * 24 * 3600 * 1000L

        fun getInstance() = tool
    }

    /**
     * Asked at most three times, never again after five stars, and not within a week of a lower
     * rating.
     */
    fun showCommentDialog(activity: Activity) {
        val config = MainConfig.instance
        if (config.isClickFiveStar() || config.getShowCommentTimes() >= 3 ||
                System.currentTimeMillis() - config.getClickFourStarTime() < WEEK) {
            return
        }
        config.incrementShowCommentTimes()
        val view = LayoutInflater.from(activity).inflate(R.layout.comment_dialog, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        val stars = view.findViewById<ViewGroup>(R.id.comment_stars)
        var rating = stars.childCount
        for (i in 0 until stars.childCount) {
            stars.getChildAt(i).setOnClickListener {
                rating = i + 1
                for (j in 0 until stars.childCount) {
                    (stars.getChildAt(j) as ImageView).setImageResource(if (j < rating) R.mipmap.af else R.drawable.star_empty)
                }
            }
        }
        view.findViewById<View>(R.id.comment_submit).setOnClickListener {
            dialog.dismiss()
            ToolUtils.openAppStore(activity.packageName)
            // Five stars also get the guide showing where to tap on the store page.
            if (rating == stars.childCount) {
                config.setClickFiveStar()
                activity.startActivity(Intent(activity, CommentGuideActivity::class.java))
            } else {
                config.setClickFourStarTime()
            }
        }
        dialog.show()
    }
}
