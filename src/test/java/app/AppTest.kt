/*
 * Base for the Robolectric tests: start builds MainActivity through its whole setup, and the
 * getters then reach the WatermarkWebView and the bridge registered on it. The helpers make real
 * PNG bytes, MediaStore rows to pick or share, the URLs through which the app serves such rows,
 * and bare requests for driving the WebViewClient by hand.
 */
package app

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import app.jsbridge.AppJsApi
import app.jsbridge.WatermarkWebView
import java.io.ByteArrayOutputStream
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as Robolectric's launcher would, and reaches the WebView and bridge that it makes. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * setContentView(webView) makes the view the first child of the content frame.
     */
    val webView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WatermarkWebView
    val jsApi get() = shadowOf(webView).getJavascriptInterface("app") as AppJsApi
    val appUrl = "https://webapp.example/app/watermark/?nativeapp"

    /**
     * setup() drives create, start and resume, so the page load has begun when it returns.
     */
    fun start(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Runs the main looper until the last script that the bridge evaluated contains [part]. */
    fun awaitScript(part: String): String {
        // Up to 500 rounds of 10 ms, about five seconds. Each round runs the main thread's queued
        // work, and the sleep gives background work real time.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Only the latest script is checked, so a match that a later script replaces before
            // this round is missed.
            shadowOf(webView).lastEvaluatedJavascript?.takeIf { part in it }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no script with $part; last: ${shadowOf(webView).lastEvaluatedJavascript}")
    }

    fun png(size: Int = 400): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A MediaStore image row holding [bytes], as a picked or shared image is. */
    fun mediaImage(bytes: ByteArray = png()): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        }
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    fun nativeUrl(uri: Uri) = "https://webapp.example/app_native_files/" + Uri.encode(uri.toString()) + ".png"

    fun request(url: String, method: String = "GET", mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
