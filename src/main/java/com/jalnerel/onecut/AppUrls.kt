/*
 * Holds the app's remote endpoint addresses, plus two lists shared across the whole process
 * through this singleton object. Each address is read again from string resources through the
 * application context every time it is accessed.
 */
package com.jalnerel.onecut

import com.syretor.android.framework.SyretorApplication
import com.jalnerel.onecut.filebrowser.file.entity.AudioEntity
import com.jalnerel.onecut.update.db.UpdateDbHelper
import com.picas.onecut.R

object AppUrls {

    val pairList = arrayListOf<android.support.v4.util.ArrayMap<String, Any>>()
    val fileList = arrayListOf<AudioEntity>()

    val mainConfigUrl: String get() = SyretorApplication.getAppContext().resources.getString(R.string.main_config_url) //main_config_url
    val feedbackUrl: String get() = SyretorApplication.getAppContext().resources.getString(R.string.feedback_url)//feedback_url
    val crashLogUrl: String get() = SyretorApplication.getAppContext().resources.getString(R.string.crash_log_url)//crash_log_url

    /**
     * Takes the first stored main-config entry tagged "audio", scanning in order. A null url on
     * that entry throws at the `!!`. With no match, the packaged resource value is returned.
     */
    val audioConfigUrl: String get() {
        val updateList = UpdateDbHelper.instance.getMainConfig()
        if (!updateList.isEmpty()) {
            for (updateBean in updateList) {
                if (updateBean.tag == "audio") {
                    return updateBean.url!!
                }
            }
        }
        return SyretorApplication.getAppContext().resources.getString(R.string.audio_config_url)
    }
    val privacyUrl: String get() = SyretorApplication.getAppContext().resources.getString(R.string.privacy_url)//privacy_url

}
