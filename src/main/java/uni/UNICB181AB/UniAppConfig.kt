/*
 * Subclasses the framework AppConfig to override the app name, app id, version name and code, and
 * compiler version.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.appframe.AppConfig

// This file contains global configuration values
open class UniAppConfig : AppConfig() {
	override var name: String = "示例资讯"
	override var appid: String = "YOUR_APP_ID"
	override var versionName: String = "2.2.2"
	override var versionCode: String = "222"
	override var uniCompilerVersion: String = "5.37"
}
