/*
 * Marker view contract adding nothing beyond ActivityProvider.
 */
package com.jalnerel.onecut.setting.feedback.view

import com.syretor.android.framework.ui.activity.ActivityProvider

interface PicSelectView : ActivityProvider
