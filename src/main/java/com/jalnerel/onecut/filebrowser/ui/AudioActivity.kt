/*
 * Hosts two tabs, music and effects, each a fragment in the same container, and switches between
 * them by hiding both and showing the chosen one. On creation it picks up fragments already held
 * by the fragment manager, wires the header buttons and radio group, starts a background config
 * load and shows the current tab. The load reads music and effect categories from the update
 * database, first downloading and applying the audio config when either list is empty. It then
 * fills the two public category lists and refreshes the visible tab's adapter. A successful result
 * from the local audio picker is passed back to this activity's caller, and the activity finishes.
 */
package com.jalnerel.onecut.filebrowser.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import com.syretor.android.framework.extension.findView
import com.syretor.android.framework.network.NetworkClient
import com.syretor.android.framework.ui.activity.SyretorAppCompatActivity
import com.syretor.android.framework.util2.LogWriter
import com.syretor.android.framework.util2.NetworkChecker
import com.jalnerel.onecut.AppUrls
import com.jalnerel.onecut.filebrowser.base.BaseActivity
import com.jalnerel.onecut.filebrowser.ui.audio.AudioFragment
import com.jalnerel.onecut.filebrowser.ui.audio.EffectFragment
import com.jalnerel.onecut.model.UpdateInfo
import com.jalnerel.onecut.model.UpdateItem
import com.jalnerel.onecut.update.db.UpdateDbHelper
import com.jalnerel.onecut.update.handler.BaseUpdateConfigHandler
import com.jalnerel.onecut.util.LocaleUtils
import com.picas.onecut.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AudioActivity : BaseActivity(), RadioGroup.OnCheckedChangeListener {

    /**
     * 0 selects the music tab and 1 the effect tab; read by showFragment and by the refresh step
     * at the end of loadConfig.
     */
    var currentTab = 0

    private lateinit var mRadioGroup: RadioGroup
    private lateinit var musicButton: RadioButton
    private lateinit var effectButton: RadioButton
    private lateinit var netErrorLayout: LinearLayout
    private lateinit var mFragmentManager: FragmentManager

    private var musicFragment: AudioFragment? = null
    private var effectFragment: EffectFragment? = null

    /**
     * Filled on the background thread in loadConfig by appending, so each load adds to whatever is
     * already here.
     */
    val musicCategories = ArrayList<UpdateInfo>()
    val effectCategories = ArrayList<UpdateInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a2)
        mFragmentManager = supportFragmentManager
        // After the activity is recreated the manager may still hold fragments added under these
        // tags; reusing them keeps showFragment from adding a second copy.
        musicFragment = mFragmentManager.findFragmentByTag(MUSIC_TAG) as? AudioFragment
        effectFragment = mFragmentManager.findFragmentByTag(EFFECT_TAG) as? EffectFragment
        findView<RelativeLayout>(R.id.am).setOnClickListener { onBackPressed() }
        findView<RelativeLayout>(R.id.ao).setOnClickListener {
            // The picker's result comes back through onActivityResult.
            SyretorAppCompatActivity.launchForResult(this, LocalAudioActivity::class.java)
        }
        mRadioGroup = findView(R.id.`as`)
        mRadioGroup.setOnCheckedChangeListener(this)
        musicButton = findView(R.id.aq)
        effectButton = findView(R.id.an)
        netErrorLayout = findView(R.id.bg)

        loadConfig()
        showFragment(currentTab)
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // An id matching neither button leaves currentTab unchanged, but the current tab is still
        // shown again.
        when (checkedId) {
            R.id.aq -> {
                currentTab = 0
                musicButton.setTextColor(Color.WHITE)
                effectButton.setTextColor(ContextCompat.getColor(this, R.color.text_color))
            }
            R.id.an -> {
                currentTab = 1
                musicButton.setTextColor(ContextCompat.getColor(this, R.color.text_color))
                effectButton.setTextColor(Color.WHITE)
            }
        }
        showFragment(currentTab)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result that carries data is forwarded; a cancelled pick keeps this screen
        // open.
        if (resultCode == Activity.RESULT_OK && data != null) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    /**
     * On its first display a fragment is added under its tag so onCreate can find it later;
     * afterwards it is only shown. A state other than 0 or 1 leaves both fragments hidden.
     */
    private fun showFragment(state: Int) {
        val transaction = mFragmentManager.beginTransaction()
        hideFragments(transaction)
        when (state) {
            0 -> {
                if (musicFragment == null) {
                    musicFragment = AudioFragment()
                    transaction.add(R.id.ap, musicFragment!!, MUSIC_TAG)
                } else {
                    transaction.show(musicFragment!!)
                }
            }
            1 -> {
                if (effectFragment == null) {
                    effectFragment = EffectFragment()
                    transaction.add(R.id.ap, effectFragment!!, EFFECT_TAG)
                } else {
                    transaction.show(effectFragment!!)
                }
            }
        }
        transaction.commit()
    }

    private fun hideFragments(transaction: FragmentTransaction) {
        if (musicFragment != null) {
            transaction.hide(musicFragment!!)
        }
        if (effectFragment != null) {
            transaction.hide(effectFragment!!)
        }
    }

    /**
     * The lock covers only the submission of the task; the block itself runs later on a background
     * thread.
     */
    @Synchronized
    private fun loadConfig() {
        val dbHelper = UpdateDbHelper.instance
        doAsync {
            // A download happens only when at least one of the two category sets is missing from
            // the database.
            if (dbHelper.getCategories("music_category").isEmpty() || dbHelper.getCategories("effect_category").isEmpty()) {
                if (!NetworkChecker.isNetworkAvailable()) {
                    uiThread {
                        if (netErrorLayout.visibility == View.GONE) {
                            netErrorLayout.visibility = View.VISIBLE
                        }
                    }
                    // With no network, the lists stay empty and only the error layout appears.
                    return@doAsync
                }

                val audioConfig = UpdateItem().apply {
                    tag = "audio"
                    version = ""
                    url = AppUrls.audioConfigUrl
                }
                LogWriter.writeMessage("audioUrl:" + audioConfig.url, TAG)
                val handler = BaseUpdateConfigHandler.create(audioConfig)
                // The handler is assumed non-null here; when it reports multi-language support,
                // the current locale tag is appended to the URL.
                val lang = if (handler!!.isMultiLan) LocaleUtils.localeTag else null
                val categoryStr = downloadConfigWithRetry(audioConfig.url!!, 0, lang)
                // A null or empty result, meaning every attempt failed, shows the error layout and
                // stops before the database is read.
                if (TextUtils.isEmpty(categoryStr)) {
                    uiThread {
                        if (netErrorLayout.visibility == View.GONE) {
                            netErrorLayout.visibility = View.VISIBLE
                        }
                    }
                    return@doAsync
                } else {
                    handler.updateConfig(categoryStr!!)
                }
            }

            // Read again after updateConfig so the lists include categories the handler has just
            // stored.
            musicCategories.addAll(dbHelper.getCategories("music_category"))
            effectCategories.addAll(dbHelper.getCategories("effect_category"))
            // Only the visible tab's adapter is refreshed; the null checks skip a fragment that
            // has not been created yet.
            uiThread {
                when (currentTab) {
                    0 -> {
                        musicFragment?.mAdapter?.refresh()
                    }
                    1 -> {
                        effectFragment?.mAdapter?.refresh()
                    }
                }
            }
        }
    }

    // Retries up to three times per language, then falls back to English once before giving up
    private fun downloadConfigWithRetry(url: String, retryCount: Int, lang: String?): String? {
        var configResult: String? = null
        var realLang = lang
        var rc = retryCount
        // With "de": attempts run at rc 0, 1 and 2, then rc 3 switches to "en" at rc 0 and runs
        // three more; the next overflow with "en" returns null, so there are at most six requests.
        // With null or "en" the limit is three.
        if (rc > 2) {
            if (realLang == null || "en" == realLang) {
                return null
            }
            realLang = "en"
            rc = 0
        }

        // The language is appended as a path segment, so "cfg" and "cfg/" both become "cfg/de".
        val realUrl = if (realLang != null) url + (if (url.endsWith("/")) realLang else "/$realLang") else url

        LogWriter.writeTagged("downloadConfig() url=" + realUrl + ", retryCount=" + rc, TAG)
        try {
            configResult = NetworkClient.getInstance()[realUrl].bodyString()
            LogWriter.writeMessage("audioConfigResult:" + configResult, TAG)
            if (configResult != null && !TextUtils.isEmpty(configResult)) {
                // A body that contains "<Error>" or "Not Found" counts as a failed attempt; the
                // retry passes the base url so the suffix is rebuilt rather than stacked.
                if (!configResult.contains("<Error>") && !configResult.contains("Not Found")) {
                    return configResult
                } else {
                    return downloadConfigWithRetry(url, rc + 1, realLang)
                }
            }
            // A null or empty body returns null at once, without retrying.
            return null
        } catch (e: Exception) {
            LogWriter.writeTagged("Download config fail. url=" + realUrl + "----" +
                    LogWriter.stackTraceToString(e), TAG)
            // A thrown exception also uses up one attempt.
            return downloadConfigWithRetry(url, rc + 1, realLang)
        }

    }

    companion object {
        private val TAG = "zl-AudioActivity--"
        private const val MUSIC_TAG = "audio_music_fragment"
        private const val EFFECT_TAG = "audio_effect_fragment"
    }
}
