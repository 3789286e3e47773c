/*
 * Stores project records (name, path, time and video path) in one SQLite table behind a singleton
 * that is built lazily and synchronized. Each read and write runs inside use. Exceptions from its
 * statements are printed and swallowed, so callers get an empty or partial result instead of an
 * error. Rows are matched for update by their time text rather than by id. replaceProjects
 * rebuilds the table by clearing it and then inserting each entity in turn.
 */
package com.jalnerel.onecut.home.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.database.CursorHelper
import com.syretor.android.framework.database.CursorWrapper
import com.syretor.android.framework.database.DatabaseHelper
import com.jalnerel.onecut.home.entity.ProjectEntity
import kotlin.LazyThreadSafetyMode
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class ProjectManageDbHelper(): DatabaseHelper(SyretorApplication.context, "project_manage.db") {
    companion object {
        /**
         * Created on first access; SYNCHRONIZED makes concurrent first callers share one instance.
         */
        val instance: ProjectManageDbHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ProjectManageDbHelper() }
    }

    private val PROJECT_TABLE = "project"
    private val P_ID = "id"
    private val P_NAME = "name"
    private val P_PATH = "path"
    private val P_TIME = "time"
    private val P_VIDEO_PATH = "video_path"
    override fun onCreate(db: SQLiteDatabase?) {
        // id is INTEGER PRIMARY KEY, so SQLite assigns it when insertProject leaves it out; the
        // true flag makes creation IF NOT EXISTS.
        db?.createTable(PROJECT_TABLE, true,
                P_ID to INTEGER + PRIMARY_KEY,
                P_NAME to TEXT,
                P_PATH to TEXT,
                P_TIME to TEXT,
                P_VIDEO_PATH to TEXT,
                "field1" to INTEGER,
                "field2" to TEXT,
                "field3" to TEXT,
                "field4" to TEXT,
                "field5" to TEXT)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * No id is written, so every call adds a new row, even for an entity that is already stored; a
     * failed insert is only printed.
     */
    fun insertProject(projectEntity: ProjectEntity) {
        val projectContentValues = ContentValues()
        projectContentValues.put(P_NAME, projectEntity.name)
        projectContentValues.put(P_PATH, projectEntity.path)
        projectContentValues.put(P_TIME, projectEntity.time)
        projectContentValues.put(P_VIDEO_PATH, projectEntity.videoPath)
        try {
            use {
                insert(PROJECT_TABLE, null, projectContentValues)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Writes the entity's values into the stored row with the same time
    fun updateProject(projectEntity: ProjectEntity) {
        try {
            use {
                // Every row whose time equals the entity's time is overwritten, and with no match
                // nothing changes; time itself is rewritten to the same value.
                update(PROJECT_TABLE, P_NAME to projectEntity.name, P_PATH to projectEntity.path,
                        P_VIDEO_PATH to projectEntity.videoPath, P_TIME to projectEntity.time)
                        .whereSimple("time = ?", projectEntity.time).exec()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes every row; the Any result is whatever use returns from the delete or catch branch,
     * and replaceProjects ignores it.
     */
    private fun clearProjects(): Any {
        return use {
            try {
                delete(PROJECT_TABLE, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun queryProjects(): ArrayList<ProjectEntity> {
        val projectList = ArrayList<ProjectEntity>()
        try {
            use {
                // Selects all columns; each pass of the loop maps one row into a new entity.
                CursorHelper.useCursor(select(PROJECT_TABLE)) {
                    while (it.moveToNext()) {
                        val projectEntity = ProjectEntity()
                        projectEntity.id = CursorWrapper.getIntByName(it, P_ID)
                        // A null text column throws here, and the catch below then returns the
                        // rows mapped so far, so later rows are not read.
                        projectEntity.name = CursorWrapper.getStringByName(it, P_NAME)!!
                        projectEntity.path = CursorWrapper.getStringByName(it, P_PATH)!!
                        projectEntity.time = CursorWrapper.getStringByName(it, P_TIME)!!
                        projectEntity.videoPath = CursorWrapper.getStringByName(it, P_VIDEO_PATH)!!
                        projectList.add(projectEntity)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return projectList
    }

    fun replaceProjects(projectEntities: ArrayList<ProjectEntity>) {
        // Example: with two stored rows and a list of three entities, the table ends with those
        // three rows under new ids, and an empty list leaves it empty. Each insert runs on its
        // own, so a failed one is simply absent afterwards.
        clearProjects()
        for (projectEntity in projectEntities) {
            insertProject(projectEntity)
        }
    }

}
