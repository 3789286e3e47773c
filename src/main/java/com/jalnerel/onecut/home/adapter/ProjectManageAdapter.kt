/*
 * Adapter that lists projects in a RecyclerView, each row showing the project's name and a
 * thumbnail loaded with Glide. Tapping a row passes its entity to the registered
 * OnProjectClickListener. Tapping the row's container records the row in currentPosition and opens
 * a popup menu whose four entries all come back to this adapter's onClick: rename, duplicate,
 * delete or close. Every edit changes `values`, calls notifyDataSetChanged and rewrites the whole
 * list through ProjectManageDbHelper. Duplicate and delete also copy or drop the per-project
 * tables keyed by the project's time. While the popup is up, the activity window is dimmed to 0.4
 * alpha, and it is restored when the popup is dismissed.
 */
package com.jalnerel.onecut.home.adapter

import android.app.Activity
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.IoUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.home.db.ProjectManageDbHelper
import com.jalnerel.onecut.home.entity.ProjectEntity
import com.jalnerel.onecut.home.ui.ProjectManageActivity
import com.jalnerel.onecut.tool.DialogUtils
import com.jalnerel.onecut.utils.CoverUtils
import com.jalnerel.onecut.utils.database.operation.FilterOpDbHelper
import com.jalnerel.onecut.utils.database.operation.OpDbHelper
import com.picas.onecut.R
import java.io.File

class ProjectManageAdapter(private var activity: ProjectManageActivity,
                           private var values: ArrayList<ProjectEntity>)
    : RecyclerView.Adapter<ProjectManageAdapter.ItemViewHolder>(), View.OnClickListener{
    private var inflater: LayoutInflater
    private var resources: Resources = activity.resources
    /**
     * Each entity deleted through removeCurrent is appended here.
     */
    private var removedItems: ArrayList<ProjectEntity> = ArrayList()
    /**
     * Count reported to the RecyclerView. It starts at values.size and is then kept by hand: +1 on
     * duplicate and -1 (floored at 0) on delete. It matches values.size only while every change to
     * values goes through those two paths.
     */
    private var itemCount = values.size
    private var clickListener: OnProjectClickListener? = null
    private var logTag = "zl-ProjectManageAdapter--"
    /**
     * Built on the first container tap and reused for later taps; null until then.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Index into values of the row whose container was last tapped; each menu action reads or
     * edits values at this index.
     */
    private var currentPosition: Int = 0

    init {
        inflater = LayoutInflater.from(activity)
    }


    /**
     * Every row inflates the same layout; the view type argument is ignored.
     */
    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): ItemViewHolder {
        val view = inflater.inflate(R.layout.c2, p0, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(p0: ItemViewHolder, p1: Int) {
        val item = values[p1]
        p0!!.titleView.text = item.name
        LogWriter.writeMessage(logTag)

        // The extension is lowercased so "MP4" and "mp4" both match. For mp4, Glide loads a frame
        // from the video file itself; any other extension shows the cover image at item.path.
        val file = File(item.videoPath)
        val videoFormat = file.extension.toLowerCase()

        when (videoFormat) {
            "mp4" -> {
                Glide.with(activity as Activity).load(file).into(p0.imageView)
            }
            else -> {
                Glide.with(activity as Activity).load(item.path).into(p0.imageView)
            }
        }

        val itemView = p0.itemView!!
        itemView.tag = item
        // The listener captures p1 at bind time. Every change to values calls
        // notifyDataSetChanged, so rows are rebound and the captured index follows the list.
        itemView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                if (clickListener != null) {
                    val clickItem = values[p1]
                    clickListener!!.onProjectClick(clickItem)
                }
            }
        })


        p0.container.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Saved so that onClick, which only receives the menu view, knows which project to
                // act on.
                currentPosition = p1
                // When the popup already exists and is hidden, it is shown again instead of being
                // rebuilt.
                if (popupWindow != null && !popupWindow!!.isShowing) {
                    // Anchored top-start with a y offset of the full screen height, which pushes
                    // the menu to the bottom of the screen.
                    popupWindow!!.showAtLocation(activity.line, Gravity.TOP or Gravity.START,
                            0, DensityUtils.getScreenSize(SyretorApplication.appContext).y)
                    setWindowAlpha(0.4f)
                    return
                }

                // All four menu entries use the adapter itself as their listener; onClick tells
                // them apart by view id.
                val view = LayoutInflater.from(activity).inflate(R.layout.c3, null, false)
                view.findViewById<TextView>(R.id.i6).setOnClickListener(this@ProjectManageAdapter)
                view.findViewById<TextView>(R.id.i5).setOnClickListener(this@ProjectManageAdapter)
                view.findViewById<TextView>(R.id.i4).setOnClickListener(this@ProjectManageAdapter)
                view.findViewById<TextView>(R.id.i3).setOnClickListener(this@ProjectManageAdapter)
                val width = DensityUtils.getScreenSize(SyretorApplication.appContext).x
                // Full screen width with wrapped height; the last argument makes the popup
                // focusable.
                popupWindow = PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT, true)
                popupWindow!!.setOutsideTouchable(true)
                popupWindow!!.setOutsideTouchable(true)
                popupWindow!!.isTouchable = true
                // An empty, non-null background drawable is set so that touches outside the popup
                // can dismiss it.
                popupWindow!!.setBackgroundDrawable(BitmapDrawable(null, null as Bitmap?))
                popupWindow!!.showAtLocation(activity.line, Gravity.TOP or Gravity.START,
                        0, DensityUtils.getScreenSize(SyretorApplication.appContext).y)
                // Restores full alpha however the popup closes, whether by a menu action or an
                // outside touch.
                popupWindow!!.setOnDismissListener(object : PopupWindow.OnDismissListener {
                    override fun onDismiss() {
                        resetWindowAlpha()
                    }
                })

                setWindowAlpha(0.4f)
            }
        })
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun setOnClickProjectListener(listener: OnProjectClickListener){
        clickListener = listener
    }


    override fun getItemCount(): Int {
        return itemCount
    }


    /**
     * Handles the popup's menu entries, always acting on values[currentPosition].
     */
    override fun onClick(p0: View?) {
        val id = p0!!.id
        when (id) {
            // Rename: the input dialog is prefilled with the current name. On confirm, the entity
            // is renamed in place, the list is redrawn and the full list is written back to the
            // database.
            R.id.i6 -> {
                DialogUtils.getInstance().showInputDialog(activity as Activity,
                        resources.getString(R.string.project_manage_rename_dialog_title),
                        values[currentPosition].name,
                        resources.getString(R.string.project_manage_rename_dialog_done),
                        resources.getString(R.string.cancel), object : DialogUtils.OnInputListener {
                    override fun onInput(value: String) {
                        values[currentPosition].name = value
                        if (popupWindow != null) {
                            popupWindow!!.dismiss()
                        }
                        notifyDataSetChanged()
                        ProjectManageDbHelper.instance.replaceProjects(values)
                    }
                })
            }
            // Duplicate: the copy goes directly after its source. With the source at index 2, the
            // copy lands at 3 and later rows shift down one. The copy's time is the current
            // millis, which becomes its identity for the cover path and table names.
            R.id.i5 -> {
                itemCount++

                val projectItem = values[currentPosition]
                val currentTime = System.currentTimeMillis().toString()
                val newPath = CoverUtils.coverDirectory +
                        CoverUtils.passThrough(currentTime) + ".jpg"
                val projectEntity = ProjectEntity()
                projectEntity.name = projectItem.name +
                        "-" + activity.resources.getString(R.string.project_manage_copy)
                projectEntity.path = newPath
                projectEntity.time = currentTime
                projectEntity.videoPath = projectItem.videoPath
                values.add(currentPosition + 1, projectEntity)
                notifyDataSetChanged()

                // The cover bytes are copied only when the source cover exists; otherwise the
                // copy's path names a file that is never written.
                if (File(projectItem.path).exists()) {
                    val newCover = File(newPath)
                    IoUtils.writeBytes(newCover, IoUtils.readBytes(projectItem.path)!!)
                }

                // Edit data lives in tables named after the project's time, for example
                // op_filter_<source time> copied to op_filter_<copy time>. This gives the copy its
                // own independent tables.
                FilterOpDbHelper.instance.copyTable(
                        "op_filter_${projectItem.time}",
                        "op_filter_${projectEntity.time}")
                OpDbHelper.instance.copyTable(
                        "op_table_${projectItem.time}",
                        "op_table_${projectEntity.time}")
                ProjectManageDbHelper.instance.replaceProjects(values)


                // The source project's path is made active only long enough to read its main index
                // values; after switching to the copy's path they are written back, so the copy
                // starts with the same values as its source. The current path is restored after.
                val currentPath = CoverUtils.path
                CoverUtils.path = CoverUtils.passThrough(projectItem.time)
                // 切换路径时保留主页索引
                val tempArray = MainConfig.getInstance().mainIndexMuster
                val pos = MainConfig.getInstance().mainIndex
                CoverUtils.path = CoverUtils.passThrough(currentTime)
                MainConfig.getInstance().mainIndexMuster = tempArray
                MainConfig.getInstance().mainIndex = pos
                CoverUtils.path = currentPath

                if (popupWindow != null) {
                    popupWindow!!.dismiss()
                }
            }
            // Delete happens only after the user confirms; cancelling leaves the popup open.
            R.id.i4 -> {
                DialogUtils.getInstance().showConfirmDialog(activity as Activity,
                        resources.getString(R.string.project_manage_delete_dialog_title),
                        resources.getString(R.string.project_manage_delete_dialog_content),
                        resources.getString(R.string.delete),
                        resources.getString(R.string.cancel), object : DialogUtils.OnConfirmListener {
                    override fun onConfirm() {
                        removeCurrent()
                        if (popupWindow != null) {
                            popupWindow!!.dismiss()
                        }
                    }
                })
            }
            // Close only dismisses the popup; its dismiss listener restores the window alpha.
            R.id.i3 -> {
                if (popupWindow != null) {
                    popupWindow!!.dismiss()
                }
            }
        }


    }

    /**
     * The attributes object is assigned back to the window, because changing its alpha field alone
     * does not update the window.
     */
    private fun setWindowAlpha(alpha: Float) {
        val lp = activity.window.attributes
        lp.alpha = alpha
        activity.window.attributes = lp
    }

    /**
     * Removes values[currentPosition], records it, deletes its cover file if present and drops
     * both per-project tables named from its time. The shortened list is then saved, so the
     * project is removed from disk, database and list together.
     */
    fun removeCurrent() {
        itemCount--
        if (itemCount < 0) {
            itemCount = 0
        }
        val temp = values[currentPosition]
        removedItems.add(temp)
        val cover = File(temp.path)
        if (cover.exists()) {
            IoUtils.deleteFile(temp.path)
        }
        values.removeAt(currentPosition)
        notifyDataSetChanged()
        FilterOpDbHelper.instance.dropTable("op_filter_${temp.time}")
        OpDbHelper.instance.dropTable("op_table_${temp.time}")
        ProjectManageDbHelper.instance.replaceProjects(values)
    }

    fun resetWindowAlpha() {
        setWindowAlpha(1f)
    }


    /**
     * Caches the row's thumbnail, title and the container that opens the menu.
     */
    class ItemViewHolder : RecyclerView.ViewHolder {
        var imageView : ImageView
        var titleView : TextView
        var container : RelativeLayout
        constructor(itemView: View) : super(itemView) {
            imageView = itemView.findViewById(R.id.i0)
            titleView = itemView.findViewById(R.id.i2)
            container = itemView.findViewById(R.id.i1)

        }
    }

    /**
     * Callback for a tap on a whole row, receiving the entity bound to that row.
     */
    interface OnProjectClickListener {
        fun onProjectClick(value: ProjectEntity)
    }
}
