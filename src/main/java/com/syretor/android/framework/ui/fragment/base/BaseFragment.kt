/*
 * Abstract support-library Fragment with no members, shared as a base type.
 */
package com.syretor.android.framework.ui.fragment.base

import android.support.v4.app.Fragment

abstract class BaseFragment : Fragment()
