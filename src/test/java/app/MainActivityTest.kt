/*
 * Drives MainActivity end to end under Robolectric: the load timeout and load errors that toast,
 * both file choosers, shared images at launch and while running, and permission answers. Tests
 * call client and bridge methods directly, as the WebView or page would, and check started
 * intents, toasts or the scripts the bridge evaluates.
 */
package app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import com.visualwatermark.visualwatermark.R
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    private fun failedToLoad() = activity.getString(R.string.failed_to_load_app_check_connection)

    /**
     * Moves the fake clock ten seconds ahead and runs every task that falls due, such as the load
     * timeout.
     */
    private fun waitTenSeconds() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

    /**
     * Calls onShowFileChooser as a page's file input would; its Boolean says whether the chooser
     * was taken on.
     */
    private fun showFileChooser(multiple: Boolean, callback: ValueCallback<Array<Uri>>) =
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, object : FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })

    @Test
    fun launchLoadsTheAppWithTheBridgeAndShowsNoErrorOnceThePageFinishes() {
        start()
        assertEquals(appUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("app") is app.jsbridge.AppJsApi)
        // Finishing the page within the ten seconds must keep the timeout from toasting.
        shadowOf(webView).webViewClient.onPageFinished(webView, appUrl)
        waitTenSeconds()
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun nothingLoadedInTenSecondsShowsTheConnectionMessage() {
        start()
        waitTenSeconds()
        assertEquals(failedToLoad(), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyAFailedMainFrameShowsTheConnectionMessage() {
        start()
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val client = shadowOf(webView).webViewClient
        // A failed subresource, here an image, is ignored; only a main-frame error toasts.
        client.onReceivedError(webView, request("https://webapp.example/app/watermark/logo.png"), error)
        assertNull(ShadowToast.getLatestToast())
        client.onReceivedError(webView, request(appUrl, mainFrame = true), error)
        assertEquals(failedToLoad(), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun webFileInputGetsThePickedUrisAndNothingWhenCancelled() {
        start()
        val picked = mutableListOf<Array<Uri>?>()
        // picked collects each callback's array in order, so picked[0] and picked[1] belong to the
        // first and second chooser.
        assertTrue(showFileChooser(false) { picked += it })
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        // The default of true makes a missing extra fail too, so single mode must send false
        // explicitly.
        assertFalse(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        val uri = Uri.parse("content://media/external/images/media/7")
        // Only data is set here, which is the single-pick shape, with no clipData.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        showFileChooser(true) { picked += it }
        // A cancel with null data still calls back, with an empty array rather than null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertArrayEquals(arrayOf(uri), picked[0])
        assertArrayEquals(arrayOf<Uri>(), picked[1])
    }

    @Test
    fun openFilePickerHandsThePickedImagesToThePage() {
        start()
        val first = mediaImage()
        val second = mediaImage()
        jsApi.openFilePicker(true)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val result = Intent().apply {
            // Both picks come as a two-item clipData, which is the multiple-pick shape.
            clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) }
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result)
        // The page gets one native URL per image, in pick order, as a JSON-style array.
        assertEquals("if (window.onFilesSelected) window.onFilesSelected([\"${nativeUrl(first)}\",\"${nativeUrl(second)}\"])",
            awaitScript("onFilesSelected"))
    }

    @Test
    fun withNoPickerBothFileChoosersToast() {
        start()
        // checkActivities(true) makes starting an Activity that nothing resolves throw, as on a
        // device without a picker.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val message = activity.getString(R.string.cannot_open_file_chooser)
        assertFalse(showFileChooser(false) { })
        assertEquals(message, ShadowToast.getTextOfLatestToast())
        // Cleared so the next check can't pass on the first toast.
        ShadowToast.reset()
        jsApi.openFilePicker(false)
        assertEquals(message, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sharedImagesReachThePageAtStartAndWhileRunning() {
        val first = mediaImage()
        start(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, first)
            .apply { clipData = ClipData.newRawUri(null, first) })
        // The launch share waits for the page, so the page is marked finished first.
        shadowOf(webView).webViewClient.onPageFinished(webView, appUrl)
        assertTrue(awaitScript("appReceivedShare").contains(Uri.encode(first.toString())))
        val second = mediaImage()
        // newIntent goes through onNewIntent, which passes the share on with no further page load.
        controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
            .apply { clipData = ClipData.newRawUri(null, second) })
        assertTrue(awaitScript("appReceivedShare").contains(Uri.encode(second.toString())))
    }

    @Test
    fun permissionAnswersReachThePage() {
        start()
        jsApi.requestReadImagesPermission()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), asked.requestedPermissions)
        // The answer is fed back by hand with the code the request used; GRANTED and then DENIED
        // both reach the page.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        awaitScript("window.onReadExternalGranted(true)")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        awaitScript("window.onReadExternalGranted(false)")
        jsApi.requestWriteImagePermissions()
        // Write reports true without the test answering any request.
        awaitScript("window.onWriteExternalGranted(true)")
        // Code 1 is the write request in MainActivity's mapping.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        awaitScript("window.onWriteExternalGranted(false)")
    }
}
