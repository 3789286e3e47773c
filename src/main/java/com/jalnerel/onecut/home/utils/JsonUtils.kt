/*
 * Converts editor track data and integer lists to and from JSON. The Gson instance serializes only
 * fields marked with @Expose, so TotalInformation and TotalTrack emit just their annotated fields.
 * Each builder fills a fresh container from whichever lists are non-null, sets the given numbers
 * and serializes the result. parseIntegerList reads integer arrays back through org.json rather
 * than Gson.
 */
package com.jalnerel.onecut.home.utils

import com.syretor.android.framework.util2.LogWriter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jalnerel.onecut.home.view.information.MainTrackInformation
import com.jalnerel.onecut.home.view.information.SecondaryTrackInformation
import com.jalnerel.onecut.home.view.information.TotalInformation
import com.jalnerel.onecut.home.view.information.TotalTrack
import com.jalnerel.onecut.nativelib.media.MediaController
import org.json.JSONArray

class JsonUtils {

    companion object {
        private val gson: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        private val lazyInstance: Lazy<JsonUtils> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            JsonUtils()
        }
        val mInstance by lazyInstance

        fun toInformationJson(mainTrackInformations: ArrayList<MainTrackInformation>?, secondaryTrackInformations: ArrayList<SecondaryTrackInformation>?, zoomProportion: Int): String {
            val totalInformation = TotalInformation()
            // A null list leaves the field at whatever a new TotalInformation starts with.
            if (mainTrackInformations != null) {
                totalInformation.mainTrackInformations = mainTrackInformations
            }
            if (secondaryTrackInformations != null) {
                totalInformation.secondaryTrackInformations = secondaryTrackInformations
            }
            totalInformation.zoomProportion = zoomProportion
            val json = gson.toJson(totalInformation, TotalInformation::class.java)
            LogWriter.debug("youJson")
            return json
        }

        fun <T> fromJson(json: String, cls: Class<T>): T {
            return gson.fromJson(json, cls)
        }

        fun buildTotalTrackJson(videoTracks: List<MediaController.VideoTrack>?,
                                audioTracks: List<MediaController.AudioTrack>?,
                                pictureTracks: List<MediaController.PictureTrack>?,
                                textTracks: List<MediaController.TextTrack>?,
                                surfaceViewWidth: Int, surfaceViewHeight: Int): String {
            val totalTrack = TotalTrack()
            // toMutableList copies each list, so later changes to the caller's list do not reach
            // totalTrack.
            if (videoTracks != null) {
                totalTrack.videoTracks = videoTracks.toMutableList()
            }
            if (audioTracks != null) {
                totalTrack.audioTracks = audioTracks.toMutableList()
            }
            if (pictureTracks != null) {
                totalTrack.pictureTracks = pictureTracks.toMutableList()
            }
            if (textTracks != null) {
                totalTrack.textTracks = textTracks.toMutableList()
            }
            totalTrack.surfaceViewWidth = surfaceViewWidth
            totalTrack.surfaceViewHeight = surfaceViewHeight
            val json = gson.toJson(totalTrack, TotalTrack::class.java)
            LogWriter.debug("youJson")
            return json
        }

        fun toIntegerListJson(integers: ArrayList<Int>): String {
            val json = gson.toJson(integers)
            LogWriter.debug("youJson")
            return json
        }

        /**
         * Null or empty input gives an empty list. Other text that is not a JSON array makes the
         * JSONArray constructor throw a JSONException, which is not caught here. For example,
         * "[3,1,2]" yields [3, 1, 2] in the same order.
         */
        fun parseIntegerList(json: String?): ArrayList<Int> {
            val integers = ArrayList<Int>()
            if (!json.isNullOrEmpty()) {
                val jsonArray = JSONArray(json)
                val size = jsonArray.length()
                for (i in 0 until size) {
                    integers.add(jsonArray.getInt(i))
                }
            }
            return integers
        }

    }
}
