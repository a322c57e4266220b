// Stand-in for the host runtime's cloud-client module: the config type the app fills in.
package uts.sdk.modules.DCloudUniCloudClient

abstract class InternalUniCloudConfig {
    abstract var debuggerInfo: String?
    abstract var isDev: Boolean
    abstract var secureNetworkEnable: Boolean
    abstract var spaceList: String
    abstract var secureNetworkConfig: String?
}
