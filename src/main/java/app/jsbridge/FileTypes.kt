/*
 * Classifies files as images, either by the name's extension through MimeTypeMap or by the leading
 * bytes, and decodes Base64 text. A name with no dot is looked up whole.
 */
package app.jsbridge

import android.util.Base64
import android.webkit.MimeTypeMap

/** The MIME type of the extension after the last '.', or null when it is unknown. */
fun String.mimeType(): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(substringAfterLast('.'))

/** Only images are served to the page. */
fun String.isAllowed(): Boolean = mimeType()?.startsWith("image/") == true

fun decodeBase64(text: String): ByteArray = Base64.decode(text, Base64.DEFAULT)

/** The image type that the leading bytes show, or null when they show none of JPEG, PNG, GIF and WebP. */
fun detectMimeType(bytes: ByteArray): String? {
    // False for arrays too short for the prefix, so no index runs past the end.
    fun startsWith(offset: Int, vararg prefix: Int) =
        bytes.size >= offset + prefix.size && prefix.indices.all { bytes[offset + it] == prefix[it].toByte() }
    return when {
        startsWith(0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
        startsWith(0, 0x89, 'P'.code, 'N'.code, 'G'.code, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
        startsWith(0, 'G'.code, 'I'.code, 'F'.code, '8'.code) -> "image/gif"
        // WebP needs RIFF at 0 and WEBP at 8, skipping the four size bytes between.
        startsWith(0, 'R'.code, 'I'.code, 'F'.code, 'F'.code) && startsWith(8, 'W'.code, 'E'.code, 'B'.code, 'P'.code) -> "image/webp"
        else -> null
    }
}
