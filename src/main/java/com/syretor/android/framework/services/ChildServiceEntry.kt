package com.syretor.android.framework.services

import android.app.Service

/**
 * Describe:     子服务信息。
 */
class ChildServiceEntry {
    var service: Service? = null
    /**
     * SyretorCoreService visits higher values first.
     */
    var priority = 0
    var stopped = false
}
