package com.jalnerel.onecut.home.view.bottommenu.text

import android.os.Environment
import java.io.File

/**
 * The 9 text fonts: full paths of the files that AssetInstaller unzips from the "font" asset.
 */
object FontCatalog {
    private val fontDir = Environment.getExternalStorageDirectory().path + File.separator + "onecut" + File.separator + "font"

    val _ROBOTO_LIGHT = path("roboto_light.ttf")
    val _ROBOTO_REGULAR = path("roboto_regular.ttf")
    val _ROBOTO_BOLD = path("roboto_bold.ttf")
    val _AI_DEEP = path("ai_deep.ttf")
    val _PACIFICO = path("pacifico.ttf")
    val _GRAND_HOTEL = path("grand_hotel.ttf")
    val _ZCOOL_ADDICT_ITALIC = path("zcool_addict_italic.ttf")
    val _UBUNTU = path("ubuntu.ttf")
    val _SAF_FONT = path("saf.ttf")

    private fun path(name: String) = fontDir + File.separator + name

    fun getFontDir(): String = fontDir

    fun getDefaultFontUrl(): String = _ROBOTO_REGULAR
}
