/*
 * Test screen that renders a waveform image for a fixed audio file with ffmpeg and reports the
 * result. onCreate builds the command text, reads the audio duration and puts the command in an
 * editable box. A click runs whatever the box holds and also starts a ThumbsHelper wave render.
 * Exit codes and progress come back through the listener callbacks and are appended to logText on
 * the UI thread, and onDrawableReady shows the rendered image. The companion functions read and
 * write the instance's private fields for the anonymous listeners.
 */
package com.jalnerel.onecut.test

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.jalnerel.onecut.nativelib.FFmpeg
import com.jalnerel.onecut.nativelib.FFmpegCmd
import com.jalnerel.onecut.utils.callback.TaskCallbackAdapter
import com.jalnerel.onecut.utils.tumb.bean.ThumbFrame
import com.jalnerel.onecut.utils.tumb.helper.thumbs.ThumbsHelper
import com.jalnerel.onecut.utils.tumb.exec.CmdValue
import com.picas.onecut.R

class TestFileTransitionActivity : AppCompatActivity(),
    FFmpegCmd.FFmpegListener, TaskCallbackAdapter.TaskCallback, ThumbsHelper.Listener {

    /**
     * The audio length is read once in onCreate. onProgress divides by it and uses zero when it is
     * not positive.
     */
    private var durationMs: Long = 0
    private lateinit var commandRunner: TaskCallbackAdapter
    private lateinit var edt: EditText
    private lateinit var info: TextView
    private lateinit var run: Button
    private lateinit var wave: ImageView

    private val ffmpegCmd: FFmpegCmd = FFmpeg.getCmd2()

    private var storageDir = Environment.getExternalStorageDirectory().path

    /**
     * Fixed input file under external storage, used by the command, the duration lookup and the
     * wave render.
     */
    private var audioPath = "$storageDir/Music/vision.aac"
    private var scaleFilter = "-vf scale=iw/6:-1"
    private var waveFilter = "-filter_complex showwavespic=s=640x120"
    private var imageQuality = "-q:v 2"

    private var command = "ffmpeg "

    /**
     * Running log shown in the info view, with one line appended for each exit code or progress
     * callback.
     */
    private var logText = ""

    companion object {
        fun getAudioPath(activity: TestFileTransitionActivity) = activity.audioPath

        fun setLogText(activity: TestFileTransitionActivity, v: String) {
            activity.logText = v
        }

        fun getLogText(activity: TestFileTransitionActivity) = activity.logText

        fun getInfoView(activity: TestFileTransitionActivity) = activity.info

        fun getDurationMs(activity: TestFileTransitionActivity) = activity.durationMs
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cj)

        edt = findViewById(R.id.dj)
        info = findViewById(R.id.mc)
        run = findViewById(R.id.bu)
        wave = findViewById(R.id.ev)


        // With the initial "ffmpeg " this builds "ffmpeg  -i <audioPath> <waveFilter> -y
        // <storageDir>/out.png", which the run button executes.
        command += " " + "-i $audioPath ${waveFilter} -y $storageDir/out.png"
        durationMs = FFmpeg.getUtils2().getAudioDuration(audioPath)
        edt.setText(command.toCharArray(), 0, command.length)


        commandRunner = TaskCallbackAdapter(this)
        run.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The click runs the edit box's command, then starts the wave render from
                // audioPath, using a new ThumbsHelper with this activity as its listener.
                ffmpegCmd.setOnCmdExecListener(this@TestFileTransitionActivity)
                // Trimming and splitting on runs of whitespace turn the edited text into argument
                // tokens, so the double space after ffmpeg does not produce an empty argument.
                // With the default text, the first token is ffmpeg.
                ffmpegCmd.exec(edt.text.trim().split(Regex("\\s+")).toTypedArray(), 0)
                ThumbsHelper(this@TestFileTransitionActivity).getWaveform(getAudioPath(this@TestFileTransitionActivity))
            }
        })

    }

    override fun onProgress(name: String, index: Int, message: String) {

    }

    override fun onCmdExec(code: Int) {

        // Posting through runOnUiThread keeps the log append and the TextView write on the main
        // thread, whichever thread reports the code.
        runOnUiThread(object : Runnable {
            override fun run() {
                setLogText(this@TestFileTransitionActivity,
                    getLogText(this@TestFileTransitionActivity) + "\n" + code.toString())
                getInfoView(this@TestFileTransitionActivity).text = getLogText(this@TestFileTransitionActivity)
            }
        })

    }

    override fun onProgress(progress: Float) {
        runOnUiThread(object : Runnable {
            override fun run() {
                // Adds progress as a percentage of durationMs, followed by "%". For example, 500 over
                // 1000 shows "50.0%"; a zero duration shows "0.0%".
                setLogText(this@TestFileTransitionActivity,
                    getLogText(this@TestFileTransitionActivity)
                            + "\n"
                            + (if (getDurationMs(this@TestFileTransitionActivity) > 0) progress * 100f / getDurationMs(this@TestFileTransitionActivity).toFloat() else 0f) + "%")
                getInfoView(this@TestFileTransitionActivity).text = getLogText(this@TestFileTransitionActivity)
            }
        })
    }

    override fun onFramesReady(frames: ArrayList<ThumbFrame>, value: CmdValue) {

    }

    /**
     * A null drawable clears the wave view.
     */
    override fun onDrawableReady(resource: Drawable?, value: CmdValue?) {
        wave.setImageDrawable(resource)
    }

}
