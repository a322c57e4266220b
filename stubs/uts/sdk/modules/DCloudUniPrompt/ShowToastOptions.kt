// Stand-in for the host runtime's toast module.
package uts.sdk.modules.DCloudUniPrompt

class ShowToastOptions(val title: String, val icon: String? = null, val duration: Number? = null)
