/*
 * Supplies the uniCloud client settings with fixed starting values: not in dev mode, secure
 * network off, no debugger info, and secureNetworkConfig set to "[]".
 */
package uni.UNICB181AB

import uts.sdk.modules.DCloudUniCloudClient.InternalUniCloudConfig

internal open class UniCloudConfig: InternalUniCloudConfig {
    override var debuggerInfo: String?;
    override var isDev: Boolean;
    override var secureNetworkEnable: Boolean;
    override var spaceList: String;
    override var secureNetworkConfig: String?;
    constructor(): super() {
        this.debuggerInfo = null;
        this.isDev = false;
        this.secureNetworkEnable = false;
        // The space list is read from __decodeUniCloudSpaceList once, when the config is
        // constructed.
        this.spaceList = __decodeUniCloudSpaceList();
        this.secureNetworkConfig = "[]";
    }
}
