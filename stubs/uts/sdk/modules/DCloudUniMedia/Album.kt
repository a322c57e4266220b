// Stand-in for the host runtime's media module: saving into the album copies the file into the
// phone's Pictures or Movies folder.
package uts.sdk.modules.DCloudUniMedia

class SaveToPhotosAlbumFail(val errMsg: String)

class SaveImageToPhotosAlbumOptions(
    val filePath: String,
    val success: ((res: Any?) -> Unit)? = null,
    val fail: ((err: SaveToPhotosAlbumFail) -> Unit)? = null
)

class SaveVideoToPhotosAlbumOptions(
    val filePath: String,
    val success: ((res: Any?) -> Unit)? = null,
    val fail: ((err: SaveToPhotosAlbumFail) -> Unit)? = null
)
