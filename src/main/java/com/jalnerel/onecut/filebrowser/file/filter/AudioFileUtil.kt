/*
 * Builds paths under an onecut/audio folder on external storage and hands out .mp3 files there,
 * creating the folder first so callers can write to the returned file.
 */
package com.jalnerel.onecut.filebrowser.file.filter

import android.os.Environment
import com.syretor.android.framework.util2.LogWriter
import java.io.File

object AudioFileUtil {
    private val rootPath = Environment.getExternalStorageDirectory().absolutePath+ File.separator+"onecut"
    private val audioDirPath =  "$rootPath${File.separator}audio${File.separator}"

    fun getAudioDirPath():String = audioDirPath

    fun getAudioFile(name:String):File {
        LogWriter.errorWithTag("xy-FileUtil--", "rootPath$rootPath")
        File(audioDirPath).apply {
            if( !exists() ){
                mkdirs()
            }
        }
        // The name is used as given with .mp3 appended; the file itself is not created here.
        val audioFile =  File("$audioDirPath${name}.mp3")
        LogWriter.errorWithTag("xy-FileUtil--", "audioFIlePath:${audioFile.absolutePath}")
        return audioFile
    }
}
