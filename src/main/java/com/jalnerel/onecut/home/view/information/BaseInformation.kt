/*
 * Shared clip state for main and secondary track entries; Gson writes and reads every annotated
 * field, and any field missing from the JSON keeps its initial value.
 */
package com.jalnerel.onecut.home.view.information

import com.google.gson.annotations.Expose
import com.jalnerel.onecut.home.view.sound.SoundAmplitudeView

open class BaseInformation {
    @Expose
    var mAmplitudeDefaultX = 0f

    @Expose
    var fadeInTime = 0f

    @Expose
    var fadeInType = 0

    @Expose
    var fadeOutTime = 0f

    @Expose
    var fadeOutType = 0

    @Expose
    var trackType = 0

    @Expose
    var uuid = ""

    @Expose
    var path = ""

    @Expose
    var volume = 1f

    @Expose
    var intactTime = 0f

    /**
     * Never serialized, so after loading it stays unassigned, and reading it before it is set
     * throws.
     */
    @Expose(deserialize = false, serialize = false)
    lateinit var soundManager: SoundAmplitudeView
}
