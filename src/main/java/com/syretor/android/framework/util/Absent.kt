/*
 * The single empty Optional, typed Nothing so it fits any Optional<T>.
 */
package com.syretor.android.framework.util

object Absent : Optional<Nothing>(true)
