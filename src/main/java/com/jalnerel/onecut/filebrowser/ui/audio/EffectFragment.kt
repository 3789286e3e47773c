package com.jalnerel.onecut.filebrowser.ui.audio

import com.jalnerel.onecut.filebrowser.ui.AudioActivity
import com.jalnerel.onecut.model.UpdateInfo

/**
 * Effect tab of AudioActivity: the category grid over the sound-effect categories.
 */
class EffectFragment : MusicFragment() {
    override fun categories(activity: AudioActivity): ArrayList<UpdateInfo> = activity.effectCategories
}
