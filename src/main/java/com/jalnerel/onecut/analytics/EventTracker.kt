/*
 * Sends usage events to Firebase Analytics through one lazily built, synchronized singleton that
 * sets locale, channel, app-language and version user properties when it is constructed. Each log
 * method fills a Bundle, cuts the event name to 40 characters and logs it. The four *Choose
 * methods and logMusicEqualizer each send two events: one named with the chosen index and a
 * generic one through logEvent. OneCut.context and OneCut.instance must be ready before instance
 * is first read.
 */
package com.jalnerel.onecut.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.jalnerel.onecut.OneCut
import com.jalnerel.onecut.util.LocaleUtils
import java.util.Locale

/**
 * Event Tracker for FireBase Analytics.
 */
class EventTracker private constructor() {

    companion object {
        /**
         * Renaming the getter to requireInstance stops its JVM name from clashing with the
         * explicit getInstance below, and both return the same object.
         */
        @get:JvmName("requireInstance")
        val instance: EventTracker by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { EventTracker() }

        fun getInstance(): EventTracker = instance

        // max length is 40, i truncate the name for safe.
        fun truncateName(name: String): String {
            val MAX_LENGTH = 40
            // A name of 40 characters or fewer comes back unchanged, while a 45-character name
            // keeps only indices 0 to 39.
            return if (name.length > MAX_LENGTH) {
                name.substring(0, MAX_LENGTH)
            } else {
                name
            }
        }
    }

    @JvmField
    val firebaseAnalytics: FirebaseAnalytics

    init {
        firebaseAnalytics = FirebaseAnalytics.getInstance(OneCut.context)
        val locale: Locale = Locale.getDefault()
        // These properties are set only here, once per singleton, so a locale or app language
        // changed later is not sent again while the instance lives.
        firebaseAnalytics.setUserProperty("locate_country", locale.country)
        firebaseAnalytics.setUserProperty("local_language", locale.language)
        firebaseAnalytics.setUserProperty("app_channel", "GooglePlay")
        firebaseAnalytics.setUserProperty("app_language", LocaleUtils.localeTag)
        firebaseAnalytics.setUserProperty("app_version", OneCut.instance.versionCode.toString())
    }

    /***
     * log an event for FireBase Analytics.
     *
     * @param item event name.
     */
    fun logEvent(item: String) {
        val params: Bundle = Bundle()
        params.putString("category", "conventional")
        firebaseAnalytics.logEvent(truncateName(item), params)
    }

    fun logFilterChoose(item: Int) {
        val params: Bundle = Bundle()
        params.putString("category", "conventional")
        // For item 3 this logs filter_choose_3 with the category parameter and then a plain
        // filter_choose event, so each choice is counted per index and in total.
        firebaseAnalytics.logEvent(truncateName("filter_choose_" + item), params)
        logEvent("filter_choose")
    }

    fun logRotateChoose(item: Int) {
        val params: Bundle = Bundle()
        params.putString("category", "conventional")
        firebaseAnalytics.logEvent(truncateName("rotate_choose_" + item), params)
        logEvent("rotate_choose")
    }

    fun logCropChoose(item: Int) {
        val params: Bundle = Bundle()
        params.putString("category", "conventional")
        firebaseAnalytics.logEvent(truncateName("crop_choose_" + item), params)
        logEvent("crop_choose")
    }

    fun logEqualizerChoose(item: Int) {
        val params: Bundle = Bundle()
        params.putString("category", "conventional")
        firebaseAnalytics.logEvent(truncateName("equalizer_choose_" + item), params)
        logEvent("equalizer_choose")
    }

    fun logMusicEqualizer(item: Int) {
        val params: Bundle = Bundle()
        // Unlike the other choose methods, this Bundle carries no category entry.
        firebaseAnalytics.logEvent(truncateName("music_equalizer_" + item), params)
        logEvent("music_equalizer")
    }

    fun logResolutionChoice(resolution: String, speed: Int) {
        val params: Bundle = Bundle()
        params.putString("category", "conventional")
        params.putInt("speed", speed)
        // The prefix is 18 characters, so at most the first 22 characters of resolution survive
        // truncation.
        firebaseAnalytics.logEvent(truncateName("choose_resolution_" + resolution), params)
    }

    fun logSaveCancel(item: String, progress: Int) {
        val params: Bundle = Bundle()
        params.putString("category", "conventional")
        params.putInt("progress", progress)
        // The prefix is 19 characters, which leaves room for 21 characters of item.
        firebaseAnalytics.logEvent(truncateName("save_cancel_button_$item"), params)
    }

    fun logSpeedPerMinute(resolution: String, speedDesc: String) {
        val params: Bundle = Bundle()
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "save_speed_per_min")
        params.putString(FirebaseAnalytics.Param.ITEM_ID, resolution + "_" + speedDesc)
        // Uses Firebase's standard select_content event; ITEM_ID joins resolution and speedDesc,
        // so "a" and "b" give "a_b".
        firebaseAnalytics.logEvent(truncateName(FirebaseAnalytics.Event.SELECT_CONTENT), params)
        val message: StringBuilder = StringBuilder("save_speed_per_min")
        message.append(resolution).append("_").append(speedDesc)
    }
}
