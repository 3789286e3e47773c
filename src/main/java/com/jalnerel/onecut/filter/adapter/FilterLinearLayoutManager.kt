/*
 * A LinearLayoutManager that sets horizontal orientation in init, so every instance lays items out
 * sideways.
 */
package com.jalnerel.onecut.filter.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

class FilterLinearLayoutManager(context: Context): LinearLayoutManager(context) {
    init {
        setOrientation(HORIZONTAL)
    }
}
