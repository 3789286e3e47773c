/*
 * Collapses a fixed set of system state broadcasts into one generic system-state-changed event,
 * sent through AppEventBroadcaster. The set covers boot, storage, power, battery, unlock, call,
 * Bluetooth, Wi-Fi, connectivity and data. The original action is not passed on, so listeners
 * learn only that some state changed and must query the details themselves.
 */
package com.syretor.android.framework.receiver

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.syretor.android.framework.message.AppEventBroadcaster

/**
 * Describe:     状态监听接收器
 */
class StateReceiver: BroadcastReceiver() {


    /**
     * The action must exactly match an entry in actions. A null intent, a null action or an
     * unlisted action sends nothing.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // 其他状态变化监控
        intent?.action?.takeIf { action ->
            actions.find { action == it } != null
        }?.also {
            // Only the action string goes out, with no extras.
            AppEventBroadcaster.sendAction("com.syretor.android.framework.message.event.ACTION__SYSTEM_STATE_CHANGED")
        }
    }


    companion object {
        /**
         * This list only filters what onReceive accepts; it does not register the receiver for
         * these broadcasts. Every ACTION_BATTERY_CHANGED delivered here also fires the event.
         */
        internal val actions = arrayListOf<String>(
            Intent.ACTION_BOOT_COMPLETED, // 开机完成
            Intent.ACTION_MEDIA_MOUNTED, // 内存挂载成功
            Intent.ACTION_BATTERY_CHANGED, // 电池电量变化
            Intent.ACTION_POWER_CONNECTED, // 充电线连接
            Intent.ACTION_POWER_DISCONNECTED, // 充电线拔出
            Intent.ACTION_USER_PRESENT, // 屏幕解锁
            Intent.ACTION_ANSWER, // 打开正在通话界面
            BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED, // 连接状态变化
            BluetoothAdapter.ACTION_STATE_CHANGED, // 开关状态变化
            WifiManager.WIFI_STATE_CHANGED_ACTION, // Wifi switcher
            WifiManager.NETWORK_STATE_CHANGED_ACTION, // Wifi state/link changed
            ConnectivityManager.CONNECTIVITY_ACTION, // Network state change.
            "android.intent.action.ANY_DATA_STATE", // Data switcher
        )
    }

}
