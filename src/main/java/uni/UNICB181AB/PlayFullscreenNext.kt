/*
 * Gives the shell component a no-argument callable that forwards the playlist, the current-index
 * ref and the item-playing function to the helper for the next item.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.reflect.KFunction

internal class PlayFullscreenNext(
	private val fullscreenVideoPlaylist: Ref<UTSArray<FullscreenVideoItem>>,
	private val fullscreenVideoIndex: Ref<Number>,
	private val playFullscreenItem: KFunction<Unit>
) : () -> Unit {

	override fun invoke() {
		GenComponentsWebviewShellWebviewShell.`setup$lambda$31$gen_playFullscreenNext_fn`(
			fullscreenVideoPlaylist,
			fullscreenVideoIndex,
			playFullscreenItem
		)
	}
}
