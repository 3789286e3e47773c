/*
 * Holds the music and effect category lists parsed from one audio config.
 */
package com.jalnerel.onecut.update.model

import com.jalnerel.onecut.model.UpdateInfo

class AudioUpdateInfo {
    var musicCategories:ArrayList<UpdateInfo>? = null //music "music_category"
    var effectCategories:ArrayList<UpdateInfo>? = null //effect "effect_category"
}
