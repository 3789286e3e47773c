/*
 * Extends the shared clip state with main-track timeline geometry and time values, plus a nested
 * transition record that is serialized along with it.
 */
package com.jalnerel.onecut.home.view.information

import com.google.gson.annotations.Expose
import com.jalnerel.onecut.home.view.maintrack.MainTrackView
import com.jalnerel.onecut.home.view.maintrack.video.ThumbnailView

class MainTrackInformation : BaseInformation() {

    @Expose
    var behindDefaultOffsetWidth = 0f

    @Expose
    var behindOffsetWidth = 0f

    @Expose
    var currentTime = 0f

    @Expose
    var defaultEveryWidth = 0f

    @Expose
    var defaultTime = 0f

    @Expose
    var everyWidth = 0F

    @Expose
    var frontDefaultOffsetWidth = 0f

    @Expose
    var frontOffsetWidth = 0f

    @Expose
    var startPosition = 0

    @Expose
    var stopPosition = 0

    /**
     * Not serialized; each instance, loaded or new, gets its own fresh vertex object.
     */
    @Expose(deserialize = false, serialize = false)
    val videoPassageFourVertex = MainTrackView.VideoPassageFourVertex()

    /**
     * Not serialized, so it stays unassigned after loading until code sets it.
     */
    @Expose(deserialize = false, serialize = false)
    lateinit var thumbnailView: ThumbnailView

    @Expose
    var totalWidth = 0F

    @Expose
    var transitionsInformation = TransitionsInformation()
}
