/*
 * An Optional holding a value; covariant, so Present<Int> is an Optional<Any>.
 */
package com.syretor.android.framework.util

class Present<out T>(val value: T) : Optional<T>(false)
