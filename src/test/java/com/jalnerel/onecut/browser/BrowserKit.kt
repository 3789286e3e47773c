package com.jalnerel.onecut.browser

import android.graphics.Bitmap
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import com.jalnerel.onecut.debug.TestMedia
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random

/** Media files on the device's storage for the picker tests, and the stand-in config server. */
object BrowserKit {
    val storage: File get() = Environment.getExternalStorageDirectory()

    fun clearStorage() = storage.apply { deleteRecursively(); mkdirs() }

    /** A 1 s video of noise, large enough (> 500 KiB) for the picker's video filter. */
    fun video(path: String) = TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=d=1:s=320x240:r=10,noise=alls=100:allf=t+u",
        "-c:v", "libx264", "-preset", "ultrafast", "-qp", "0", "-pix_fmt", "yuv420p", file(path).path)

    /** A noisy PNG (> 50 KiB, the photo filter's floor). */
    fun photo(path: String): File {
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(IntArray(200 * 200) { Random.nextInt() or (0xff shl 24) }, 0, 200, 0, 0, 200, 200)
        return file(path).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** A 44.1 kHz WAV tone, mono unless told; 6 s or more passes the 500 KiB audio floor. */
    fun audio(path: String, seconds: Int, channels: Int = 1) =
        TestMedia.ffmpeg("-f", "lavfi", "-i", "sine=d=$seconds", "-ar", "44100", "-ac", "$channels", file(path).path)

    private fun file(path: String) = File(storage, path).apply { parentFile.mkdirs() }

    /** The views of the laid-out rows of a list. */
    fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    private var server: Process? = null

    /** Starts stubs/server/server.py on the port the app's URLs name, unless it already answers. */
    fun startServer() {
        if (answers()) return
        server = ProcessBuilder("python3", "stubs/server/server.py", "--port", "8765",
            "--received", File(System.getProperty("java.io.tmpdir"), "browser-received").path).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { server?.destroy() })
        val end = System.currentTimeMillis() + 30000
        while (!answers() && System.currentTimeMillis() < end) Thread.sleep(100)
    }

    private fun answers() = try {
        (URL("http://127.0.0.1:8765/config/main").openConnection() as HttpURLConnection).responseCode == 200
    } catch (e: Exception) {
        false
    }
}
