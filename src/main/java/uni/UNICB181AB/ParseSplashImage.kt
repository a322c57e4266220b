package uni.UNICB181AB

// Function-reference wrapper for the popup's splash image parser.
object ParseSplashImage: Function1<Any, String?> {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    override fun invoke(src: Any): String? = GenComponentsSplashPopupSplashPopup.`setup$lambda$24$gen_parseSplashImage_fn`(src)
}
