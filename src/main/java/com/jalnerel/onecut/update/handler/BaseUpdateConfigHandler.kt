/*
 * Base for handlers that turn a JSON config string into a typed object and apply it. updateConfig
 * forwards non-null JSON to the subclass's handleConfig. handleConfig normally calls parseConfig,
 * which wraps the text in a JSONObject and calls parseObject. The companion factory picks a
 * concrete handler from an UpdateItem's tag.
 */
package com.jalnerel.onecut.update.handler

import android.text.TextUtils
import com.syretor.android.framework.util2.LogWriter
import com.jalnerel.onecut.model.UpdateItem
import java.io.File
import org.json.JSONException
import org.json.JSONObject

abstract class BaseUpdateConfigHandler<E>(var isMultiLan: Boolean) {

    private val baseLogTag = "zl---BaseUpdateConfigHandler---"
    private val updateDir: File = LogWriter.getDir("update")

    /**
     * Returns true only when json is non-null and handleConfig reports success; null input never
     * reaches the subclass.
     */
    fun updateConfig(json: String?): Boolean {
        LogWriter.writeTagged(this.baseLogTag)
        if (json != null) {
            if (handleConfig(json)) {
                LogWriter.writeTagged(this.baseLogTag)
                return true
            }
            LogWriter.writeTagged(this.baseLogTag)
        }
        return false
    }

    protected fun parseConfig(json: String?): E? {
        if (json == null) {
            return null
        }
        // Any exception, from malformed JSON or from parseObject, is swallowed and becomes null.
        return try {
            parseObject(JSONObject(json))
        } catch (e: Exception) {
            val sb = StringBuilder()
            sb.append("getConfig() parse config fail--")
            sb.append(e.toString())
            LogWriter.writeTagged(baseLogTag)
            null
        }
    }

    @Throws(JSONException::class)
    protected abstract fun parseObject(jsonObject: JSONObject): E?

    protected abstract fun handleConfig(json: String): Boolean

    companion object ConfigHandlerFactory {
        private const val COMMON_TYPE = "common"
        private const val FILTER_TYPE = "filter"

        // 根据配置项的 tag 创建对应的处理器
        fun create(updateItem: UpdateItem): BaseUpdateConfigHandler<*>? {
            // An empty or null tag, or any tag other than update and audio, yields null.
            val tag = updateItem.tag
            if (TextUtils.isEmpty(tag)) {
                return null
            }
            if (tag != null) {
                // Each branch matches the hashCode and then checks string equality, so only the
                // exact tags select a handler.
                when (tag.hashCode()) {
                    -838846263 -> if (tag == "update") {
                        return AppUpdateConfigHandler()
                    }
                    93166550 -> if (tag == "audio") {
                        return AudioConfigHandler()
                    }
                }
            }
            return null
        }
    }
}
