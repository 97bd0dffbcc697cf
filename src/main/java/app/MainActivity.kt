/*
 * Hosts the web app in a WatermarkWebView and feeds it Android events: shared images, either at
 * launch once the page has loaded or later through onNewIntent, images from a content picker, and
 * permission answers via jsApi. pickFiles keeps one pending callback until onActivityResult
 * answers it.
 */
package app

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ComponentActivity
import app.jsbridge.AdManager
import app.jsbridge.FilePickerHost
import app.jsbridge.WatermarkWebView

class MainActivity : ComponentActivity(), FilePickerHost {
    private lateinit var webView: WatermarkWebView
    private var pickCallback: ((List<ClipData.Item>) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // a share that starts the app waits for the page: a script run before it loads is lost with the blank page
        webView = WatermarkWebView(this, AdManager(), { receiveShare(intent) }) { message ->
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        setContentView(webView)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A later share is handed over at once. Unlike the launch intent, it does not wait for a
        // page load.
        receiveShare(intent)
    }

    private fun receiveShare(intent: Intent) {
        if (intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE) {
            webView.handleShareIntent(intent)
        }
    }

    override fun pickFiles(isMultiple: Boolean, callback: (List<ClipData.Item>) -> Unit) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiple)
        startActivityForResult(intent, PICK_FILES)
        // The callback is stored after the launch, so a launch that throws leaves no callback. A
        // second call before a result replaces the first callback, which is then never answered.
        pickCallback = callback
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_FILES) return
        val clipData = data?.clipData
        // A cancel gives an empty list. Several picks arrive in clipData, while a single pick may
        // set only data: for example, one Uri becomes a one-item list.
        val items = when {
            resultCode != RESULT_OK -> emptyList()
            clipData != null -> (0 until clipData.itemCount).map { clipData.getItemAt(it) }
            data?.data != null -> listOf(ClipData.Item(data.data))
            else -> emptyList()
        }
        pickCallback?.invoke(items)
        pickCallback = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            1 -> webView.jsApi.notifyWriteExternalGranted(granted)
            2 -> webView.jsApi.notifyReadExternalGranted(granted)
        }
    }

    private companion object {
        const val PICK_FILES = 3
    }
}
