package com.jalnerel.onecut.home.ui

import android.graphics.Bitmap
import com.syretor.android.framework.util2.IoUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.home.db.ProjectManageDbHelper
import com.jalnerel.onecut.home.entity.ProjectEntity
import com.jalnerel.onecut.nativelib.FFmpeg
import com.jalnerel.onecut.nativelib.media.MediaController
import com.jalnerel.onecut.utils.CoverUtils
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * For each project whose time equals CoverUtils.path and whose video differs from the first saved
 * track or whose cover file is missing, the cover file is rewritten from that track's preview
 * frame. saveVideoTracks must then hold at least one track, because index 0 is read without a check.
 */
internal class SaveThumbnails constructor(private val projects: ArrayList<ProjectEntity>, private val saveVideoTracks: ArrayList<MediaController.VideoTrack>) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        for (project in projects) {
            if (project.time == CoverUtils.path) {
                // The current project's first track changed or it has no cover yet: store it and redraw the cover image
                if (project.videoPath != saveVideoTracks[0].url || !File(project.path).exists()) {
                    LogWriter.writeMessage("Project")
                    StringBuilder("tracks[0] url :").append(saveVideoTracks[0].url)
                    LogWriter.writeMessage("Project")
                    val newProject = ProjectEntity()
                    newProject.videoPath = saveVideoTracks[0].url
                    newProject.time = project.time
                    newProject.path = project.path
                    newProject.name = project.name
                    ProjectManageDbHelper.instance.updateProject(newProject)
                    // If no preview frame comes back, the cover file at project.path is left
                    // untouched.
                    val bitmap = FFmpeg.getUtils2().getVideoPreviewFrame(newProject.videoPath)
                    if (bitmap != null) {
                        var os: ByteArrayOutputStream? = null
                        try {
                            os = ByteArrayOutputStream()
                            // 100 is the top of the JPEG quality range 0..100.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
                            val coverFile = File(project.path)
                            IoUtils.writeBytes(coverFile, os.toByteArray())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            // The stream is closed even when compressing or writing throws.
                            os?.close()
                        }
                    }
                }
            }
        }
    }

}
