/*
 * A mutable width and height pair, defaulting to 1280 by 720.
 */
package com.jalnerel.onecut.export.model

import java.io.Serializable

class Resolution : Serializable {
    var width = 1280
    var height = 720
}
