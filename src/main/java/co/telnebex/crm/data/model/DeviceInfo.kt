package co.telnebex.crm.data.model

/**
 * The device as the server registers it: OneSignal player id, platform and app version.
 */
class DeviceInfo {
    var deviceId: String? = null
    var platform: String? = null
    var appVersion: String? = null
}
