/*
 * Transition settings nested in a main track entry: time, type, width and four edge values, all
 * serialized through Gson.
 */
package com.jalnerel.onecut.home.view.information

import com.google.gson.annotations.Expose

class TransitionsInformation {
    @Expose
    var transitionTime = 0F

    @Expose
    var transitionType = -1

    @Expose
    var transitionWidth = 0F

    @Expose
    var transitionTop = 0F

    @Expose
    var transitionLeft = 0F

    @Expose
    var transitionRight = 0F

    @Expose
    var transitionBottom = 0F
}
