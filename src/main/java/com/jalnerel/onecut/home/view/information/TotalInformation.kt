/*
 * Top-level saved layout holding the secondary and main track entries plus a zoom proportion that
 * starts at 1.
 */
package com.jalnerel.onecut.home.view.information

import com.google.gson.annotations.Expose

class TotalInformation {
    @Expose
    var secondaryTrackInformations = arrayListOf<SecondaryTrackInformation>()

    @Expose
    var mainTrackInformations = arrayListOf<MainTrackInformation>()

    @Expose
    var zoomProportion = 1
}
