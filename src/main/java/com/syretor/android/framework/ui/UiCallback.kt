/*
 * Marker interface with no members that bounds the controllers' view callback type.
 */
package com.syretor.android.framework.ui

interface UiCallback
