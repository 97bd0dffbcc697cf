/*
 * Exposes native features to the page shown in a WebView: saving decoded images to the shared
 * pictures folder, picking and sharing files, permission prompts, ads, and a small key-value store
 * kept as one file per key in a private directory. The page calls the JavascriptInterface methods
 * directly. Results go back as script that calls an optional window callback, built by runScript,
 * which posts to the WebView's thread. Storage work runs on the IO dispatcher in the activity's
 * lifecycle scope, so concurrent calls may report back in any order. Key paths are checked with
 * isInside, and text sent back to the page is quoted by escapeJsString.
 */
package app.jsbridge

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.coroutineScope
import com.microsoft.appcenter.crashes.Crashes
import com.visualwatermark.visualwatermark.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppJsApi(private val context: Context, private val webView: WatermarkWebView, private val adManager: AdManager) {

    /**
     * Private app directory that backs the string store; it is created at construction if missing,
     * and each key is a file name directly inside it.
     */
    private val storageDir: File = context.getDir("native-storage", Context.MODE_PRIVATE).apply { if (!isDirectory) mkdir() }
    /**
     * The context must be a ComponentActivity or construction throws; coroutines launched here are
     * cancelled when that lifecycle is destroyed.
     */
    private val scope = (context as ComponentActivity).lifecycle.coroutineScope

    private fun launchCoroutine(block: suspend CoroutineScope.() -> Unit) {
        scope.launch(Dispatchers.IO, block = block)
    }

    @JavascriptInterface
    fun saveFile(fileName: String, dataUrl: String): String? {
        // Keeps only the text after the first comma, which drops a data URL header; without a
        // comma the whole string is decoded.
        val decoded = decodeBase64(dataUrl.substringAfter(',', dataUrl))
        return when {
            // From API 29 the image goes through MediaStore with no storage permission; older
            // versions write straight into the public Pictures directory.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.TITLE, "Watermarked $fileName")
                    put(MediaStore.Images.Media.DISPLAY_NAME, "Watermarked $fileName")
                    put(MediaStore.Images.Media.DESCRIPTION, "")
                    put(MediaStore.Images.Media.MIME_TYPE, detectMimeType(decoded) ?: "image/jpeg")
                    put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Visual Watermark")
                    // While IS_PENDING is set, other apps do not see the half-written item; it is
                    // cleared once the bytes are written.
                    put(MediaStore.Images.Media.IS_PENDING, true)
                }
                val resolver = context.contentResolver
                var imageUri: Uri? = null
                try {
                    imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    if (imageUri == null) {
                        Crashes.trackError(Exception("ContentResolver.insert returned null"))
                        return null
                    }
                    resolver.openOutputStream(imageUri).use { stream ->
                        stream!!.write(decoded)
                    }
                    values.put(MediaStore.Images.Media.IS_PENDING, false)
                    context.contentResolver.update(imageUri, values, null, null)
                    imageUri.toString()
                } catch (e: Exception) {
                    Crashes.trackError(e)
                    // Removes the placeholder row if writing or updating failed, so no empty
                    // gallery entry remains.
                    imageUri?.let { resolver.delete(it, null, null) }
                    null
                }
            }
            else -> {
                @Suppress("DEPRECATION")
                val picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                // Returns null if the folder neither exists nor can be created.
                val saveDirectory = File(picturesDirectory, "Visual Watermark").takeIf { it.exists() || it.mkdirs() } ?: return null
                val extension = fileName.substringAfterLast('.')
                val fileNameWithoutExtension = fileName.substringBeforeLast('.')
                // If the name is taken, numbered names are tried in order: with photo.png and
                // photo(1).png present, photo(2).png is chosen.
                val saveFile = File(saveDirectory, fileName)
                    .takeIf { !it.exists() }
                    ?: generateSequence(1) { it + 1 }
                        .map { File(saveDirectory, "${fileNameWithoutExtension}($it).${extension}") }
                        .find { !it.exists() }
                // Writes only if the chosen file resolves inside the save folder, so a name
                // containing ../ yields null instead of a file elsewhere.
                saveFile?.takeIf { isInside(saveDirectory, it) }?.apply {
                    FileOutputStream(this).use { stream ->
                        stream.write(decoded)
                    }
                    MediaScannerConnection.scanFile(context, arrayOf(this.toString()), arrayOf("image/jpeg"), null)
                }?.let {
                    // The file is returned as a FileProvider URI so other apps can be granted read
                    // access when sharing or opening it.
                    FileProvider.getUriForFile(context, "${context.applicationContext.packageName}.provider", it).toString()
                }
            }
        }
    }

    @JavascriptInterface
    fun openFilePicker(isMultiple: Boolean) {
        // If the host's picker throws ActivityNotFoundException, the user gets a toast and the
        // page gets no callback.
        try {
            (context as FilePickerHost).pickFiles(isMultiple) { result ->
                val selectedUrls = webView.formatSharedUris(result.map { it.uri })
                // formatSharedUris builds the argument text that goes straight into the script.
                runScript("if (window.onFilesSelected) window.onFilesSelected($selectedUrls)")
            }
        } catch (e: ActivityNotFoundException) {
            Crashes.trackError(e)
            Toast.makeText(context, context.resources.getString(R.string.cannot_open_file_chooser), Toast.LENGTH_LONG).show()
        }
    }

    @JavascriptInterface
    fun requestWriteImagePermissions() {
        // No write permission is needed from API 29 because saveFile uses MediaStore there, so the
        // page is told it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.post {
                notifyWriteExternalGranted(true)
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When not yet granted, a system prompt is started and no page callback fires from
            // this method.
            ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } else {
            notifyWriteExternalGranted(true)
        }
    }

    @JavascriptInterface
    fun requestReadImagesPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 2)
        } else {
            notifyReadExternalGranted(true)
        }
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
            // A content: URI, such as one returned by saveFile, needs a read grant so the
            // receiving app can open it.
            if (url.startsWith("content:")) {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        })
    }

    @JavascriptInterface
    fun saveString(key: String, value: String) {
        launchCoroutine {
            try {
                // A key that resolves outside storageDir, e.g. ../x, gets an Invalid key error
                // reply and nothing is written.
                val stringFile = File(storageDir, key).takeIf { isInside(storageDir, it) } ?: run {
                    runScript("if (window.onStringSaved) window.onStringSaved(${escapeJsString(key)}, ${escapeJsString("Invalid key")});")
                    return@launchCoroutine
                }
                stringFile.takeIf { it.exists() }?.delete()
                FileOutputStream(stringFile).use { stream ->
                    stream.write(value.toByteArray(StandardCharsets.UTF_8))
                }
                // The second callback argument is null on success and an error message on failure.
                runScript("if (window.onStringSaved) window.onStringSaved(${escapeJsString(key)}, null);")
            } catch (e: Throwable) {
                Crashes.trackError(e)
                runScript("if (window.onStringSaved) window.onStringSaved(${escapeJsString(key)}, ${escapeJsString(e.message)});")
            }
        }
    }

    @JavascriptInterface
    fun shareImages(urls: Array<String>) {
        val intent = Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            // Each URL string becomes a stream Uri; the read grant covers content URIs this app
            // serves.
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(urls.map { Uri.parse(it) }))
            type = "image/*"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(intent, context.resources.getString(R.string.share_images_to))
        )
    }

    @JavascriptInterface
    fun loadString(key: String) {
        launchCoroutine {
            try {
                val stringFile = File(storageDir, key).takeIf { isInside(storageDir, it) }
                // A missing file or a rejected key both give the JavaScript literal null instead
                // of a quoted string.
                val value = if (stringFile != null && stringFile.exists()) {
                    escapeJsString(FileInputStream(stringFile).use { String(it.readBytes(), StandardCharsets.UTF_8) })
                } else {
                    "null"
                }
                runScript("if (window.onStringLoaded) window.onStringLoaded(${escapeJsString(key)}, $value);")
            } catch (e: Throwable) {
                Crashes.trackError(e)
                runScript("if (window.onStringLoaded) window.onStringLoaded(${escapeJsString(key)}, null);")
            }
        }
    }

    @JavascriptInterface
    fun nativeStorage2() { }

    @JavascriptInterface
    fun loadStringKeys() {
        launchCoroutine {
            try {
                val keys = storageDir.list()
                // Each name is quoted, so files a and b give ['a', 'b'].
                val keysString = if (keys.isNullOrEmpty()) "[]" else keys.joinToString(", ", "[", "]") { escapeJsString(it) }
                runScript("if (window.onStringKeysLoaded) window.onStringKeysLoaded($keysString, null)")
            } catch (e: Throwable) {
                Crashes.trackError(e)
                runScript("if (window.onStringKeysLoaded) window.onStringKeysLoaded([], ${escapeJsString(e.message)})")
            }
        }
    }

    @JavascriptInterface
    fun clearStrings() {
        launchCoroutine {
            try {
                // If listFiles returns null, onEach and also are skipped and no callback runs.
                storageDir.listFiles()?.onEach {
                    it.delete()
                }?.also {
                    runScript("if (window.onStringsCleared) window.onStringsCleared(null)")
                }
            } catch (e: Throwable) {
                Crashes.trackError(e)
                runScript("if (window.onStringsCleared) window.onStringsCleared(${escapeJsString(e.message)})")
            }
        }
    }

    @JavascriptInterface
    fun deleteString(key: String) {
        launchCoroutine {
            try {
                // Deleting a key with no file still reports success.
                File(storageDir, key).takeIf { isInside(storageDir, it) && it.exists() }?.apply { delete() }
                runScript("if (window.onStringDeleted) window.onStringDeleted(${escapeJsString(key)}, null);")
            } catch (e: Throwable) {
                Crashes.trackError(e)
                runScript("if (window.onStringDeleted) window.onStringDeleted(${escapeJsString(key)}, ${escapeJsString(e.message)});")
            }
        }
    }

    @JavascriptInterface
    fun showAd() {
        adManager.showAd {
            // The ad result value is placed inside single quotes in the script.
            runScript("if (window.showAdCallback) window.showAdCallback('${it.value}');")
        }
    }

    @JavascriptInterface
    fun hasAdToShow(): Boolean {
        return adManager.hasAd()
    }

    @JavascriptInterface
    fun showAdsConsent() {
        adManager.showConsent(null)
    }

    /**
     * Compares canonical paths, so .. and symbolic links are resolved first. The added separator
     * rejects the base directory itself and siblings with a longer name, e.g. native-storage2.
     */
    private fun isInside(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalPath
        return file.canonicalPath.startsWith(basePath + File.separator)
    }

    /**
     * evaluateJavascript must run on the WebView's thread, while interface methods and the IO
     * coroutines call this from other threads.
     */
    fun runScript(js: String) {
        webView.post {
            webView.evaluateJavascript(js, null)
        }
    }

    fun notifyReadExternalGranted(value: Boolean) = runScript("if (window.onReadExternalGranted) window.onReadExternalGranted($value);")
    fun notifyWriteExternalGranted(value: Boolean) = runScript("if (window.onWriteExternalGranted) window.onWriteExternalGranted($value);")

    // Quotes the text as a single-quoted JavaScript string literal
    private fun escapeJsString(str: String?): String = str?.let {
        // Backslashes are escaped first so the later escapes are not doubled. U+2028 and U+2029
        // end a line in older JavaScript string literals. Example: it's becomes 'it\'s'.
        val escaped = it.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        "'$escaped'"
    } ?: "''"
}
