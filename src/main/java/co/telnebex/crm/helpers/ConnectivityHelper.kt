package co.telnebex.crm.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager

/**
 * Rates the active connection by its downstream bandwidth in kbps.
 */
object ConnectivityHelper {

    private const val BAD_BELOW_KBPS = 150
    private const val WARNING_BELOW_KBPS = 1000

    /**
     * The active connection's downstream bandwidth in kbps, or -1 when there is no connection.
     * Before Android M the bandwidth is estimated from the network type.
     */
    fun getConnectivitySpeed(context: Context): Int {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        if (info == null || !info.isConnected) return -1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return cm.getNetworkCapabilities(cm.activeNetwork)?.linkDownstreamBandwidthKbps ?: -1
        }
        if (info.type != ConnectivityManager.TYPE_MOBILE) return 10000
        return when (info.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN -> 100
            TelephonyManager.NETWORK_TYPE_LTE -> 10000
            else -> 1000
        }
    }

    /**
     * -1 for a bad connection (or none), 0 for a weak one, 1 for a good one.
     */
    fun getConnectivityStatus(speed: Int): Int {
        return when {
            speed < BAD_BELOW_KBPS -> -1
            speed < WARNING_BELOW_KBPS -> 0
            else -> 1
        }
    }
}
