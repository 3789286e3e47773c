/*
 * Lists saved projects and lets the user reopen one or start a new one. onCreate copies each row
 * from ProjectManageDbHelper into projects, then wires the back and create buttons. It also builds
 * a vertical RecyclerView whose adapter reports clicks back to onProjectClick. A project can be
 * opened only if its video file exists. In that case the project's time is stored in
 * CoverUtils.path, an action broadcast is sent and the screen finishes.
 */
package com.jalnerel.onecut.home.ui

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util.Utils
import com.syretor.android.framework.message.AppEventBroadcaster
import com.syretor.android.framework.util2.LogWriter
import com.syretor.android.framework.ui.activity.SyretorActivity
import com.jalnerel.onecut.analytics.EventTracker
import com.jalnerel.onecut.home.adapter.ProjectManageAdapter
import com.jalnerel.onecut.home.db.ProjectManageDbHelper
import com.jalnerel.onecut.home.entity.ProjectEntity
import com.jalnerel.onecut.utils.CoverUtils
import com.picas.onecut.R
import java.io.File

/**
 * 项目选择界面
 */
class ProjectManageActivity : SyretorActivity(), ProjectManageAdapter.OnProjectClickListener {
    /**
     * This field is public and assigned in onCreate, so reading it before then throws.
     */
    lateinit var line: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ProjectManageAdapter
    private val logTag = "zl-ProjectManageActivity--"
    /**
     * This is the backing list for the adapter, and it must be filled before the adapter is built
     * later in onCreate.
     */
    private val projects = ArrayList<ProjectEntity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a8)

        val projectEntities = ProjectManageDbHelper.instance.queryProjects()
        StringBuilder("project Size:").append(projectEntities.size)
        LogWriter.writeMessage(logTag)
        for (project in projectEntities) {
            // Each row is copied into a new ProjectEntity that carries only id, name, path, time
            // and videoPath.
            val newProject = ProjectEntity()
            newProject.id = project.id
            newProject.name = project.name
            newProject.path = project.path
            newProject.time = project.time
            newProject.videoPath = project.videoPath
            StringBuilder("id:").append(newProject.id)
                    .append("--name:").append(newProject.name)
                    .append("--path:").append(newProject.path)
                    .append("--time:").append(newProject.time)
                    .append("--videoPath:").append(newProject.videoPath)
            LogWriter.writeMessage(logTag)
            projects.add(newProject)
        }

        val relBack = Utils.findView<RelativeLayout>(this, R.id.hw)
        relBack.setOnClickListener(BackClickListener(this))

        val linCreate = Utils.findView<LinearLayout>(this, R.id.hx)
        linCreate.setOnClickListener(NewProjectClickListener(this))

        line = Utils.findView<View>(this, R.id.hz)

        recyclerView = Utils.findView<RecyclerView>(this, R.id.hy)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = ProjectManageAdapter(this, projects)
        recyclerView.adapter = adapter
        // The listener is registered after the adapter is attached, and project taps arrive in
        // onProjectClick.
        adapter.setOnClickProjectListener(this)
    }

    override fun onProjectClick(project: ProjectEntity) {
        val file = File(project.videoPath)
        // If a project's video file is gone, the code only shows a toast and the screen stays
        // open.
        if (!file.exists()) {
            DensityUtils.showToast(this, R.string.project_manage_file_deleted)
        } else {
            EventTracker.getInstance().logEvent("continue_edit_project")
            // The project's time, not its path, goes into CoverUtils.path. SaveThumbnails later
            // picks the project whose cover to rewrite by matching this value against
            // project.time.
            CoverUtils.path = project.time
            StringBuilder("project_name:").append(project.time)
            LogWriter.writeMessage(logTag)
            AppEventBroadcaster.sendAction("action_click_project")
            this@ProjectManageActivity.finish()
        }
    }
}
