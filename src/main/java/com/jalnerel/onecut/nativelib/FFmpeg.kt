/*
 * A singleton that loads the native "player" library and hands out one shared instance each of the
 * command, player, audio player and util wrappers. Each wrapper is built on its first read. Log
 * text from callers is passed to a callback that can be set at any time, and messages are dropped
 * while none is set.
 */
package com.jalnerel.onecut.nativelib

import kotlin.jvm.JvmStatic

/**
 * FFmpeg JNI 包装类
 * 提供 FFmpeg 核心功能的 Kotlin 封装
 */
object FFmpeg {

    /**
     * This stays null until setLogCallback runs, and until then logMessage returns without doing
     * anything.
     */
    private var logCallback: ((String, String) -> Unit)? = null

    /**
     * The synchronized lazy builds each wrapper once, so threads that read it at the same time for
     * the first time all get the same instance.
     */
    val cmd: FFmpegCmd by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FFmpegCmd() }

    val player: FFPlayer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FFPlayer() }

    val audioPlayer: FFAudioPlayer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FFAudioPlayer() }

    val utils: FFmpegUtil by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FFmpegUtil() }

    // Other names the callers use for the members above.
    @JvmStatic fun getCmd2() = cmd
    @JvmStatic fun getPlayer2() = player
    @JvmStatic fun getAudioPlayer2() = audioPlayer
    /**
     * A property form of the same instance with a fixed JVM getter name.
     */
    val audioPlayer2 @JvmName("audioPlayer2") get() = audioPlayer
    @JvmStatic fun getUtils2() = utils
    @JvmStatic fun getUtil() = utils
    @JvmStatic fun getInstance() = utils

    /**
     * 注册 Native 崩溃处理器
     *
     * @param nativeLogDir Native 崩溃日志存放目录
     */
    @JvmStatic
    external fun registerCrashHandler(nativeLogDir: String)

    @JvmStatic
    fun setLogCallback(callback: (String, String) -> Unit) {
        logCallback = callback
    }

    @JvmStatic
    fun logMessage(message: String) {
        val callback = logCallback ?: return
        // Every message reaches the callback under the fixed tag "FFmpeg".
        callback("FFmpeg", message)
    }

    init {
        // The library loads when the object is first touched, so it is in place before any
        // external function such as registerCrashHandler can run.
        System.loadLibrary("player")
    }
}
