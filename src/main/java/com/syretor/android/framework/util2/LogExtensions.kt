/*
 * Shorthands that pass a string, or a tag and message, to LogWriter; logd's lambda runs on every
 * call.
 */
package com.syretor.android.framework.util2

fun String.logCallSite() = LogWriter.writeTagged(this)

fun String.traceI() = LogWriter.writeMessage(this)

fun String.logW(tag: String) = LogWriter.warn("$tag: $this")

fun String.logE(msg: String) = LogWriter.errorWithTag(this, msg)

fun logd(tag: String, msg: () -> String) = LogWriter.writeTagged("$tag: ${msg()}")
