/*
 * Builds device info from the stored player id with a fixed Android platform tag and app version
 * string.
 */
package co.telnebex.crm.helpers

import co.telnebex.crm.data.LocalData
import co.telnebex.crm.data.model.DeviceInfo

object PublicRequestHelper {

    fun getDeviceInfo(): DeviceInfo{
        return DeviceInfo().apply{
            deviceId = LocalData.playerId
            platform = "ANDROID"
            appVersion = "1.3.1"
        }
    }
}
