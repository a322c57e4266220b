// Stand-in for the host runtime's app-base-info module.
package uts.sdk.modules.DCloudUniGetAppBaseInfo

class GetAppBaseInfoOptions

class GetAppBaseInfoResult(val appId: String, val appName: String, val appVersion: String?, val appVersionCode: String)
