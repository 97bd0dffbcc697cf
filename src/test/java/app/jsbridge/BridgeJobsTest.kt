/*
 * Exercises the bridge's background jobs against a freshly started MainActivity: request
 * interception for CORS preflights, native files and thumbnails, saving images to MediaStore,
 * opening links, the key-value store with its script callbacks, sharing images, and ads. Results
 * arrive either as WebResourceResponses or as scripts the bridge evaluates, which the tests wait
 * for.
 */
package app.jsbridge

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebResourceResponse
import app.AppTest
import com.visualwatermark.visualwatermark.R
import java.io.File
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BridgeJobsTest : AppTest() {
    @Before
    fun launch() = start()

    /** Asks the WebView's client for [url] off the main thread, as the WebView does on a device. */
    private fun fetch(url: String, method: String = "GET"): WebResourceResponse? {
        // The request runs on a worker while this thread keeps idling the main looper, so any work
        // the client hands to the main thread can finish. A bare get() here would block it for
        // good.
        val future = Executors.newSingleThreadExecutor().submit<WebResourceResponse?> {
            shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url, method))
        }
        while (!future.isDone) shadowOf(Looper.getMainLooper()).idle()
        return future.get()
    }

    @Test
    fun preflightIsAnsweredLocallyWithCorsHeaders() {
        val response = fetch("https://webapp.example/api/upload", "OPTIONS")!!
        assertEquals(200, response.statusCode)
        // An OPTIONS request gets 200 with CORS headers from the app itself; the allowed origin is
        // the app URL's scheme and host.
        assertEquals("GET, POST, DELETE, PUT, OPTIONS", response.responseHeaders["Access-Control-Allow-Methods"])
        assertEquals("https://webapp.example", response.responseHeaders["Access-Control-Allow-Origin"])
    }

    @Test
    fun nativeFilesServeImagesOnly() {
        val bytes = png()
        val fromMedia = fetch(nativeUrl(mediaImage(bytes)))!!
        assertArrayEquals(bytes, fromMedia.data.readBytes())
        assertEquals("image/png", fromMedia.mimeType)
        val file = File(activity.filesDir, "on disk.png").apply { writeBytes(bytes) }
        val prefix = "https://webapp.example/app_native_files/"
        // A plain file path works too; its space is sent encoded as %20.
        val fromFile = fetch(prefix + Uri.encode(file.path))!!
        assertArrayEquals(bytes, fromFile.data.readBytes())
        assertEquals("image/png", fromFile.mimeType)
        val text = File(activity.filesDir, "notes.txt").apply { writeText("not an image") }
        // Text files and missing files both give null.
        assertNull(fetch(prefix + Uri.encode(text.path)))
        assertNull(fetch(prefix + Uri.encode(File(activity.filesDir, "missing.png").path)))
    }

    @Test
    fun thumbnailsAreJpegsOfAtMost100x100() {
        val thumb = fetch("https://webapp.example/app_native_thumbs/" + Uri.encode(mediaImage().toString()) + ".png")!!
        val bytes = thumb.data.readBytes()
        // FF D8 opens every JPEG, and it is the same marker detectMimeType checks.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // A 400x400 source must come out with both sides between 1 and 100.
        assertTrue(bitmap.width in 1..100 && bitmap.height in 1..100)
    }

    @Test
    fun saveFileStoresTheImageUnderVisualWatermarkTypedByItsBytes() {
        val bytes = png()
        // A data URL with a Base64 payload; the returned string is the new MediaStore Uri.
        val uri = Uri.parse(jsApi.saveFile("a.png", "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)))
        assertArrayEquals(bytes, activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        val columns = arrayOf(MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.RELATIVE_PATH)
        activity.contentResolver.query(uri, columns, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("image/png", it.getString(0))
            assertTrue(it.getString(1).startsWith("Pictures/Visual Watermark"))
        }
        // With no data prefix, no extension and bytes matching no signature, the row still gets
        // image/jpeg.
        val unknown = Uri.parse(jsApi.saveFile("b", Base64.encodeToString("plain".toByteArray(), Base64.NO_WRAP)))
        activity.contentResolver.query(unknown, columns, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("image/jpeg", it.getString(0))
        }
    }

    @Test
    fun openUrlViewsTheLinkAndGrantsReadingOnlyForContent() {
        jsApi.openUrl("https://example.org/help")
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(Uri.parse("https://example.org/help"), web.data)
        // An https link gets no read grant; the content Uri below does.
        assertEquals(0, web.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        jsApi.openUrl(mediaImage().toString())
        assertTrue(shadowOf(activity).nextStartedActivity.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun keyValueStoreAnswersThroughItsCallbacks() {
        jsApi.saveString("note", "it's\n\"quoted\"\\")
        // The second argument is the error, null on success.
        awaitScript("window.onStringSaved('note', null)")
        jsApi.loadString("note")
        // The value is escaped into a single-quoted JavaScript string: ' becomes \', a newline
        // becomes \n and a backslash becomes \\, while double quotes stay as they are.
        awaitScript("window.onStringLoaded('note', 'it\\'s\\n\"quoted\"\\\\')")
        jsApi.loadStringKeys()
        awaitScript("window.onStringKeysLoaded(['note'], null)")
        jsApi.deleteString("note")
        awaitScript("window.onStringDeleted('note', null)")
        jsApi.loadString("note")
        awaitScript("window.onStringLoaded('note', null)")
        jsApi.saveString("other", "x")
        awaitScript("window.onStringSaved('other', null)")
        jsApi.clearStrings()
        awaitScript("window.onStringsCleared(null)")
        jsApi.loadStringKeys()
        awaitScript("window.onStringKeysLoaded([], null)")
        jsApi.saveString("../x", "outside")
        awaitScript("window.onStringSaved('../x', 'Invalid key')")
        // The rejected key must leave no file in the directory above native-storage.
        assertFalse(File(activity.getDir("native-storage", 0).parentFile, "x").exists())
        // a failed write is reported to the page, and the app goes on
        val uncaught = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            jsApi.saveString("album/note", "x")
            // The error text is matched only up to its opening quote; the 200 ms sleep lets a late
            // background throw reach the handler.
            awaitScript("window.onStringSaved('album/note', '")
            Thread.sleep(200)
        } finally {
            // Removes the collecting handler so later tests see no leftovers.
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun shareImagesOpensAChooserOverTheImages() {
        val urls = arrayOf("content://media/external/images/media/1", "content://media/external/images/media/2")
        jsApi.shareImages(urls)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.share_images_to), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps one SEND_MULTIPLE whose EXTRA_STREAM lists the Uris in the page's
        // order.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        @Suppress("DEPRECATION")
        assertEquals(urls.map(Uri::parse), send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun adsRunThroughTheStandIn() {
        // The AdManager in use has no ad: hasAdToShow is false, showAd answers not_shown through
        // showAdCallback, and showAdsConsent must only return without throwing.
        assertFalse(jsApi.hasAdToShow())
        jsApi.showAd()
        awaitScript("window.showAdCallback('not_shown')")
        jsApi.showAdsConsent()
    }
}
