/*
 * Produces video thumbnails and audio waveform images for media and reports them to a Listener.
 * getThumbs starts a native decode into a new directory for each call, cancelling any earlier
 * decode of the same url, and ProgressCallback forwards each decoded picture. getWaveform hands a
 * two-stage ffmpeg job to WaveGenerator, which reports back through the overridden callbacks.
 * Drawables are passed straight on. Finished frame tasks are thinned on a background thread: every
 * fourth image is kept and renumbered, and the first may become the project cover. collectFrames
 * then builds ThumbFrame lists on the UI thread.
 */
package com.jalnerel.onecut.utils.tumb.helper.thumbs

import android.graphics.drawable.Drawable
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.util.DensityUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.config.MainConfig
import com.jalnerel.onecut.nativelib.FFmpeg
import com.jalnerel.onecut.nativelib.FFmpegUtil
import com.jalnerel.onecut.utils.AppPaths
import com.jalnerel.onecut.utils.CoverUtils
import com.jalnerel.onecut.utils.tumb.bean.ThumbFrame
import com.jalnerel.onecut.utils.tumb.helper.wave.WaveGenerator
import com.jalnerel.onecut.utils.tumb.exec.CmdValue
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.util.Locale

/**
 * describe： 缩略图帮助类
 */
class ThumbsHelper(private val listener: Listener) : com.jalnerel.onecut.utils.tumb.helper.wave.EmptyListener() {

    /** 正方形缩略图的边长  */
    private val thumbWidth = DensityUtils.dpToPx(SyretorApplication.appContext, 50)
    /**
     * Receives this helper as its callback, so waveform and frame-task results come back through
     * the overrides below.
     */
    val waveGenerator = WaveGenerator(this)
    /**
     * Maps each url to the id of its running native decode, so a repeated getThumbs call can
     * cancel the earlier one; ids of zero or less are never stored.
     */
    val taskIds = HashMap<String, Long>()

    /**
     * @param url 媒体资源地址
     * @param duration 媒体资源的时长，单位秒
     */
    fun getThumbs(url: String, duration: Long, uuid: String) {
        "url: $url uuid: $uuid"
        LogWriter.info("getThumbs")
        // 缩略图输出路径


        val outDirPath = AppPaths.thumbRootDir + uuid + "" + System.currentTimeMillis()
        // The map lives in the companion, so a later call for the same url from any instance
        // overwrites this entry.
        urlToDir[url] = outDirPath
        val outDir = File(outDirPath)
        if (!outDir.exists()) {
            outDir.mkdirs()
        }

        // Cancels the previous decode for this url before a new one starts writing into its fresh
        // directory.
        val lastId = taskIds[url]
        if (lastId != null && lastId > 0) {
            "cancelPictureDecode:$lastId"
            LogWriter.debug("zx-ThumbsHelper")
            FFmpeg.getUtil().cancelPictureDecode(lastId)
            taskIds.remove(url)
        }
        "decodeVideoToPictures:$outDirPath,width:$thumbWidth"
        LogWriter.debug("zx-ThumbsHelper")
        // Requests square JPEG pictures thumbWidth pixels on a side. The numeric arguments are
        // passed as given, so a duration of 10 sends 500 and 10500. Progress goes to a
        // ProgressCallback bound to this directory.
        val id = FFmpeg.getUtil().decodeVideoToPictures(
                url,
                outDirPath,
                null,
                thumbWidth,
                thumbWidth,
                FFmpegUtil.PictureFormat.JPEG,
                500,
                500 + duration * 1000,
                1000,
                MainConfig.instance.isSoftDecode,
                ProgressCallback(outDirPath, listener),
                false
        )

        // Only a positive id is kept, matching the check before cancelling.
        if (id > 0) {
            taskIds[url] = id
            "decodeVideoToPictures:$id"
            LogWriter.debug("zx-ThumbsHelper")
        }
    }

    /**
     * Adapts native decode callbacks to the Listener and tags each picture with the directory it
     * was written into, so callers can tell calls apart.
     */
    class ProgressCallback(private val outputDir: String, private val listener: ThumbsHelper.Listener) : FFmpegUtil.DecodeListener {

        override fun onDecodeProgress(index: Int, path: String) {
            "onParseProgress index:$index,path:$path"
            LogWriter.debug("zx-ThumbsHelper")
            listener.onProgress(outputDir, index, path)
        }

        /**
         * The end code is only logged; the listener receives no completion event.
         */
        override fun onDecodeEnd(errCode: Int) {
            "onParseEnd:$errCode"
            LogWriter.debug("zx-ThumbsHelper")
        }
    }

    /**
     * Builds only the first ffmpeg stage; WaveGenerator appends the output file and queues the
     * crop stage after it. folderName becomes the output file name, so with the default empty name
     * every call writes the same _wave.png.
     */
    fun getWaveform(
            url: String,
            width: Int = 1024,
            height: Int = 640,
            alpha: Float = 0.2f,
            cmapLines: Int = 0,
            folderName: String = ""
    ) {
        val cmd = ArrayList<String>()
        cmd.add("ffmpeg")
        cmd.add("-i")
        cmd.add(url)
        cmd.add("-filter_complex")
        // Draws the audio of the first input as one waveform picture, e.g. s=1024x640 in white at
        // 0.2 opacity on a linear scale.
        cmd.add("[0:a]showwavespic=s=${width}x$height:colors=WHITE@$alpha:scale=lin")
        cmd.add("-y")


        val waveDir = File(AppPaths.waveformDir)
        if (!waveDir.exists()) {
            waveDir.mkdirs()
        }
        // The directory must exist before ffmpeg writes into it.
        waveGenerator.generateWave(cmd, AppPaths.waveformDir, folderName, cmapLines)
    }

    /**
     * Forwards the cropped waveform drawable unchanged.
     */
    override fun onDrawableReady(drawable: Drawable?, cmdValue: CmdValue?) {
        listener.onDrawableReady(drawable, cmdValue)
    }

    /**
     * Images in the temporary output are numbered from 1. Multiples of 4 are kept and renamed into
     * cmdValue.outputPath, continuing from cmdValue.startTime, and the rest are deleted. The
     * number kept then advances startTime, and the UI thread collects the new frames.
     */
    override fun onTaskFinished(cmdValue: CmdValue) {
        doAsync {
            val outTemDirPath = File(cmdValue.outputTempPath)

            val thumbs = outTemDirPath.listFiles()
            var size = 0
            "outTemDirPath:${outTemDirPath.absolutePath} size: ${thumbs.size}"
            LogWriter.debug("zx-ThumbsHelper")

            // 图片数量不是4的倍数时，最后一张也保留
            if (thumbs.isNotEmpty() && thumbs.size % 4 != 0) {
                // Sorting by the numeric part of the name makes the last element the highest
                // number, e.g. 10.jpg; names must be numeric or toInt throws.
                thumbs.sortBy { it.name.split("\\.".toRegex())[0].toInt() }
                val last = thumbs[thumbs.size - 1]
                val name = last.name
                val split = name.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Gives the leftover image the slot after the last multiple of 4: 10.jpg with
                // startTime 5 becomes 10/4 + 1 + 5 = 8.
                val intName = split[0].toInt() / 4 + 1 + cmdValue.startTime.toInt()
                val outName = cmdValue.outputPath + "/" + intName + "." + split[1]
                if (last.renameTo(File(outName))) {
                    size++
                }
            }

            // 保存封面
            val isCover = !File(CoverUtils.coverDirectory + CoverUtils.path + ".jpg").exists()
            // A cover is taken only while no cover file exists yet; the image numbered 1 is moved
            // there before the multiple-of-4 check.
            for (f in thumbs) {
                val name = f.name
                val split = name.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                // 序号为1的图片作为封面
                if (isCover && split[0].toInt() == 1) {
                    //项目封面保存到封面目录下
                    val outputDirectory = CoverUtils.coverDirectory
                    val dir = File(outputDirectory)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }

                    // The cover keeps the extension of its source image.
                    val outName = outputDirectory + CoverUtils.path + "." + split[1]
                    if (!f.renameTo(File(outName))) {
                        "zx-ThumbsHelper--项目封面保存失败 路径： " + outName
                        LogWriter.writeTagged()
                    } else {
                        "zx-ThumbsHelper--项目封面图片保存成功 路径为： " + outName
                        LogWriter.writeTagged()
                    }
                }

                // 只保留序号为4的倍数的图片
                if (split[0].toInt() % 4 == 0) {
                    // Renumbers kept images: with startTime 5, 8.jpg becomes 8/4 + 5 = 7.jpg. Only
                    // successful renames count toward size.
                    val intName = split[0].toInt() / 4 + cmdValue.startTime.toInt()
                    val outName = cmdValue.outputPath + "/" + intName + "." + split[1]
                    val rename = f.renameTo(File(outName))
                    if (rename) {
                        size++
                    }
                } else {
                    //删除其余图片。
                    f.delete()
                }
            }

            // Moves startTime past every image placed in this round, so the next batch continues
            // the numbering.
            cmdValue.startTime += size
            if (thumbs.isEmpty()) {
                // 没有新图片时复制上一张
                val f = File(cmdValue.outputPath + "/" + cmdValue.startTime.toInt() + ".jpg")
                // With no new images, the frame at startTime is copied into the next slot so the
                // sequence still gains one frame; startTime advances even when no copy is made.
                cmdValue.startTime += 1
                var coverFile = File(cmdValue.outputPath + "/" + cmdValue.startTime.toInt() + ".jpg")
                if (f.exists() && f.isFile) {
                    val isSuccess = f.copyTo(coverFile, true).isFile
                    if (isSuccess) {
                        "zx-ThumbsHelper--没有获取到缩略图，需要拷贝一张：id= " + cmdValue.startTime.toInt()
                        LogWriter.writeTagged()
                        // Collects only the single copied frame.
                        uiThread {
                            collectFrames(cmdValue, 1)
                        }
                    }
                }
            } else {
                // The offset is the number placed this round, so collectFrames scans back from the
                // new startTime.
                uiThread {
                    collectFrames(cmdValue, size)
                }
            }
        }
    }

    /**
     * Synchronized on this helper. It checks files start+1 through end+1, where end is startTime
     * and start is end minus offset. With startTime 8 and offset 3 it checks 6.jpg to 9.jpg and
     * skips missing ones. Nothing is reported when the folder is empty or unreadable.
     */
    @Synchronized private fun collectFrames(cmdValue: CmdValue, offset: Int) {
        val frames = ArrayList<ThumbFrame>()
        val folder = File(cmdValue.outputPath)
        val files = folder.listFiles()
        val fileSize = if (files != null) files.size else 0
        if (fileSize > 0) {
            val end = cmdValue.startTime.toInt()
            val start = end - offset
            for (i in start..end) {
                val path = folder.absolutePath + "/" + (i + 1) + ".jpg"
                val file = File(path)
                if (file.exists()) {
                    val frame = ThumbFrame()
                    frame.path = path
                    frame.folder = folder.absolutePath
                    // Flags every fourth frame, e.g. 4.jpg and 8.jpg.
                    frame.cover = ((i + 1) != 0 && (i + 1) % 4 == 0)

                    // The file number is read as seconds: 3725 gives 01:02:05.
                    val l = ((i + 1) * 1.0).toLong()
                    val second = l % 60
                    val min = l / 60 % 60
                    val hh = l / 60 / 60
                    val timeStr = String.format(Locale.getDefault(), "%02d:%02d:%02d", hh.toInt(), min.toInt(), second.toInt())
                    frame.timeText = timeStr
                    frame.index = i + 1
                    frames.add(frame)
                }
            }
            // Delivers frames in ascending index order.
            frames.sortWith(IndexComparator)

            "cmdValue:$cmdValue"
            LogWriter.debug("zx-ThumbsHelper")

            listener.onFramesReady(frames, cmdValue)
        }
    }

    /**
     * Leaves taskIds and any running native decode untouched.
     */
    fun clear() {
        urlToDir.clear()
        waveGenerator.reset()
    }

    interface Listener {
        fun onFramesReady(path: ArrayList<ThumbFrame>, cmdValue: CmdValue)
        fun onProgress(outputDir: String, index: Int, path: String)
        fun onDrawableReady(drawable: Drawable?, cmdValue: CmdValue?)
    }

    companion object {
        /**
         * Kept in the companion, so entries outlive single helpers until clear() is called.
         */
        val urlToDir = HashMap<String, String>()
    }
    /**
     * Orders frames by ascending index by subtracting the indexes.
     */
    private object IndexComparator : Comparator<ThumbFrame> {
        override fun compare(o1: ThumbFrame, o2: ThumbFrame): Int {
            return o1.index - o2.index
        }
    }
}
