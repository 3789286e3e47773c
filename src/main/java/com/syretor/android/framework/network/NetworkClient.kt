/*
 * All requests go through exchange or downloadTo. Both get a connection from open, with a 15 s
 * connect timeout and a 30 s read timeout, and turn the outcome into a DownloadResult. An
 * IOException becomes code -1 with the exception attached rather than being thrown. fetch and get
 * send a plain GET, post and upload send a multipart POST built by writeMultipart, and the
 * download overloads stream the body into a file while reporting progress.
 */
package com.syretor.android.framework.network

import com.syretor.android.framework.network.callback.RequestCallback
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * HTTP client over HttpURLConnection. The synchronous calls must run off the main thread; the
 * asynchronous ones run on a pool thread and call back there.
 */
class NetworkClient private constructor() {

    companion object {
        @JvmStatic
        val client = NetworkClient()

        /**
         * Java callers reach this as requireInstance(); client, instance and getInstance() all
         * return the same object.
         */
        val instance: NetworkClient
            @JvmName("requireInstance") get() = client

        @JvmStatic
        fun getInstance(): NetworkClient = client

        /**
         * writeMultipart opens each part with "--" plus this boundary and closes the body with the
         * boundary followed by "--".
         */
        private const val BOUNDARY = "----syretor-boundary"
    }

    /**
     * Creates threads as needed and reuses idle ones; the asynchronous callbacks run on these pool
     * threads.
     */
    private val executor = Executors.newCachedThreadPool()

    fun fetch(url: String): DownloadResult = get(url)

    fun fetch(url: String, params: HashMap<Any, Any>): DownloadResult {
        val query = params.entries.joinToString("&") {
            URLEncoder.encode(it.key.toString(), "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
        }
        return get(if (url.contains("?")) "$url&$query" else "$url?$query")
    }

    /**
     * The empty body writer leaves HttpURLConnection on its default GET.
     */
    operator fun get(url: String): DownloadResult = exchange(url) { }

    fun post(url: String, params: HashMap<String, String>, fileKey: String, file: File): DownloadResult =
        exchange(url) { writeMultipart(it, params, hashMapOf(fileKey to file)) }

    fun upload(url: String, params: HashMap<String, String>, files: HashMap<String, File>, callback: RequestCallback) {
        executor.execute {
            val result = exchange(url) { writeMultipart(it, params, files) }
            // Counts as success only with no exception and a 2xx code.
            if (result.isSuccess) callback.onSuccess() else callback.onFailure(result)
        }
    }

    fun download(url: String, file: File, callback: com.syretor.android.framework.network.download.DownloadCallback) {
        executor.execute {
            val result = downloadTo(url, file) { done, total -> callback.onProgress(done, total) }
            if (result.isSuccess) callback.onSuccess(file) else callback.onFailure(result)
        }
    }

    fun download(url: String, file: File, callback: com.syretor.android.framework.network.listener.DownloadCallback) {
        executor.execute {
            val result = downloadTo(url, file) { done, total -> callback.onProgress(done, total) }
            if (result.isSuccess) callback.onDownloaded(file) else callback.onError(result)
        }
    }

    /**
     * writeBody must run before responseCode is read, because reading the code sends the request.
     */
    private fun exchange(url: String, writeBody: (HttpURLConnection) -> Unit): DownloadResult {
        var connection: HttpURLConnection? = null
        return try {
            connection = open(url)
            writeBody(connection)
            val code = connection.responseCode
            // On a non-2xx code the error stream is read. It can be null, which leaves the body
            // null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // The body is always decoded as UTF-8, whatever charset the response names.
            DownloadResult(code, stream?.use { it.readBytes().toString(Charsets.UTF_8) })
        } catch (e: IOException) {
            DownloadResult(-1, null, e)
        } finally {
            connection?.disconnect()
        }
    }

    private fun downloadTo(url: String, file: File, progress: (Long, Long) -> Unit): DownloadResult {
        var connection: HttpURLConnection? = null
        return try {
            connection = open(url)
            val code = connection.responseCode
            // A non-2xx response returns before the file is created or touched.
            if (code !in 200..299) return DownloadResult(code, null)
            // Is -1 when the server sends no length, and progress then reports total as -1.
            val total = connection.contentLengthLong
            file.parentFile?.mkdirs()
            var done = 0L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    // progress fires after each read with the running count; a read fills at most
                    // 8192 bytes.
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        progress(done, total)
                    }
                }
            }
            DownloadResult(code, null)
        } catch (e: IOException) {
            DownloadResult(-1, null, e)
        } finally {
            connection?.disconnect()
        }
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
        }

    private fun writeMultipart(connection: HttpURLConnection, params: Map<String, String>, files: Map<String, File>) {
        // doOutput and the method must be set before outputStream is opened.
        connection.doOutput = true
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$BOUNDARY")
        // Closing the stream through use ends the body before exchange reads the response code.
        DataOutputStream(connection.outputStream).use { out ->
            params.forEach { (key, value) ->
                out.write("--$BOUNDARY\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n$value\r\n".toByteArray())
            }
            // File parts follow all plain fields; each file is copied into the request as a
            // stream.
            files.forEach { (key, file) ->
                out.write(("--$BOUNDARY\r\nContent-Disposition: form-data; name=\"$key\"; filename=\"${file.name}\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n").toByteArray())
                file.inputStream().use { it.copyTo(out) }
                out.write("\r\n".toByteArray())
            }
            out.write("--$BOUNDARY--\r\n".toByteArray())
        }
    }
}
