/*
 * Sealed base for Absent and Present, recording whether a value is held.
 */
package com.syretor.android.framework.util

sealed class Optional<out T> constructor(private val absent: Boolean)
