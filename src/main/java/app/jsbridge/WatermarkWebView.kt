/*
 * Sets up a WebView for the web app, loads its page and answers some requests natively in
 * shouldInterceptRequest. OPTIONS gets a fixed preflight reply, and URLs under the two native
 * prefixes are read from a content URI or file path, either as raw bytes or as a JPEG thumbnail.
 * formatSharedUris turns device URIs into URLs under the files prefix, and handleShareIntent hands
 * them to the page; those URLs then come back through the interceptor. Load outcome flows through
 * shared local flags: onPageFinished sets loaded, handleError sets exceptionHandled, and a
 * 10-second main-thread timer reports failure if neither happened.
 */
package app.jsbridge

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.microsoft.appcenter.crashes.Crashes
import com.visualwatermark.visualwatermark.R

import com.bumptech.glide.Glide

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * WebView hosting the web app. Preflight (OPTIONS) requests are answered locally, and requests
 * under the native files and thumbnails prefixes are served from content URIs or the file system,
 * so that files selected on the device can be processed in the browser.
 */

@SuppressLint("ViewConstructor")
class WatermarkWebView(context: Context, adManager: AdManager, onLoaded: (() -> Unit)?,
                       onError: ((String) -> Unit)?) : WebView(context) {
    /**
     * Holds the load-timeout runnable's handler; the runnable clears it and sets it to null when
     * it fires.
     */
    private var mainHandler: Handler? = null

    private var host: String = "webapp.example"
    private var nativeFilesPrefix: String = "https://$host/app_native_files/"
    private var nativeThumbsPrefix: String = "https://$host/app_native_thumbs/"
    private val contentResolver = context.contentResolver
    val jsApi: AppJsApi
    /**
     * Produces the HTTP Date header value, with " GMT" appended by callers. Every use is
     * synchronized because SimpleDateFormat is not thread-safe and requests can be intercepted on
     * several threads.
     */
    private val dateFormat = SimpleDateFormat("E, dd MMM yyyy kk:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
    /**
     * Pending result callback of the current file chooser; it must receive exactly one value, so
     * it is set to null once answered.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null


    init {
        setWebContentsDebuggingEnabled(false)
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false

        settings.javaScriptEnabled = true
        settings.setJavaScriptCanOpenWindowsAutomatically(false)
        settings.setSupportMultipleWindows(false)
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true

        webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams:
                FileChooserParams): Boolean {
                // A chooser that is still pending is answered with null (cancelled) before it is
                // replaced, so the WebView is never left waiting on a dropped callback.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback

                // Returning true promises that the picker lambda will call the callback later. On
                // ActivityNotFoundException the method returns false with the callback cleared,
                // and a toast informs the user.
                return try {
                    (context as FilePickerHost).pickFiles(
                        fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) { items ->
                        fileChooserCallback?.onReceiveValue(items.map { it.uri }.toTypedArray())
                        fileChooserCallback = null
                    }
                    true
                } catch (e: ActivityNotFoundException) {
                    Crashes.trackError(e)
                    Toast.makeText(context, context.resources.getString(R.string.cannot_open_file_chooser),
                        Toast.LENGTH_LONG).show()
                    fileChooserCallback = null
                    false
                }
            }
        }

        
        // Mutable locals captured by the client and the timeout runnable. loaded flips on the
        // first onPageFinished, and exceptionHandled flips once a main-page failure has been
        // reported.
        var loaded = false
        var exceptionHandled = false
        val url : String = "https://$host/app/watermark/?nativeapp"

        // Every failure is tracked, but onError fires only for the timeout (request is null) or
        // for a main-frame error on exactly the app URL. For example, a failed script or image
        // request on the same host is only logged.
        val handleError : (WebResourceRequest?) -> Unit = {request ->
            val requestUrl = request?.url ?: url
            Crashes.trackError(LoadException("Failed to load: $requestUrl."))
            if (request == null || (request.isForMainFrame && requestUrl.toString() == url)) {
                exceptionHandled = true
                onError?.invoke(context.resources.getString(R.string.failed_to_load_app_check_connection))
            }
        }


        webViewClient = object : WebViewClient() {

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // mocking requests
                val method = request.method
                // Preflight requests are answered by buildPreflightResponse and never reach the
                // network.
                if (method == "OPTIONS" || method == "options") {
                    return buildPreflightResponse() }

                val rawUrl = request.url.toString()

                if (rawUrl.startsWith(nativeFilesPrefix)) {
                    val urlWithoutPrefix = rawUrl.substring(nativeFilesPrefix.length)
                    // Returning null lets the WebView load the URL itself.
                    if (!urlWithoutPrefix.isAllowed())
                        return null

                    // This branch handles an encoded content URI, as formatSharedUris produces;
                    // anything else is treated as an encoded absolute file path.
                    if (urlWithoutPrefix.startsWith("content%3A")) {
                        val uri = Uri.parse(Uri.decode(urlWithoutPrefix.substringBeforeLast('.')))
                        try {
                            val headers = buildResponseHeaders()
                            val mime = contentResolver.getType(uri)
                            // The whole file is read into memory. A null stream throws here, falls
                            // into the catch and ends in the null return below.
                            val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                            val stream = ByteArrayInputStream(bytes)
                            return WebResourceResponse(mime, null, 200, "OK",
                                headers, stream)
                        } catch (e: Throwable) {
                            // Any failure is tracked and falls through to the null return, so the
                            // WebView then tries the URL itself.
                            Crashes.trackError(e)
                        }
                    } else {
                        val filePath = Uri.decode(urlWithoutPrefix)
                        // Files whose mimeType() is null are not served natively.
                        val mime = filePath.mimeType() ?: return null
                        try {
                            val headers = buildResponseHeaders()
                            val bytes = FileInputStream(filePath).use { it.readBytes() }
                            val stream = ByteArrayInputStream(bytes)
                            return WebResourceResponse(mime, null, 200, "OK",
                                    headers, stream)
                        } catch (e: Throwable) {
                            Crashes.trackError(e)
                        }
                    }
                    // Reached only after a failure; every successful read returns earlier.
                    return null
                }

                // thumbnails are scaled to 100x100 and re-encoded as JPEG
                if (rawUrl.startsWith(nativeThumbsPrefix)) {
                    val urlWithoutPrefix = rawUrl.substring(nativeThumbsPrefix.length)
                    if (!urlWithoutPrefix.isAllowed())
                        return null

                    if (urlWithoutPrefix.startsWith("content%3A")) {
                        val uri = Uri.parse(Uri.decode(urlWithoutPrefix.substringBeforeLast('.')))
                        try {
                            val headers = buildResponseHeaders()
                            // submit(100, 100) followed by get() blocks this interceptor thread
                            // until Glide has decoded the bitmap.
                            val target = Glide.with(this@WatermarkWebView.context).asBitmap().load(uri).submit(100, 100)
                            val bitmap = target.get()
                            val output = ByteArrayOutputStream()
                            // The bitmap is re-encoded as JPEG at quality 90 whatever the source
                            // format, which is why the response type is fixed to image/jpeg.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
                            val stream = ByteArrayInputStream(output.toByteArray())
                            return WebResourceResponse("image/jpeg", null, 200, "OK",
                                headers, stream)
                        } catch (e: Throwable) {
                            Crashes.trackError(e)
                        }
                    } else {
                        val filePath = Uri.decode(urlWithoutPrefix)
                        // Only the null check matters here, since the response is always
                        // image/jpeg.
                        if (filePath.mimeType() == null) return null
                        val headers = buildResponseHeaders()
                        try {
                            val target = Glide.with(this@WatermarkWebView.context).asBitmap().load(File(filePath)).submit(100, 100)
                            val bitmap = target.get()
                            val output = ByteArrayOutputStream()
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
                            val stream = ByteArrayInputStream(output.toByteArray())
                            return WebResourceResponse("image/jpeg", null, 200, "OK",
                                    headers, stream)
                        } catch (e: Throwable) {
                            Crashes.trackError(e)
                        }
                    }
                    return null
                }


                // All other URLs get the default WebView handling.
                return super.shouldInterceptRequest(view, request)
            }


            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // onPageFinished can fire again for later navigations; the flag limits onLoaded to
                // a single call and stops the timeout from reporting.
                if (!loaded) {
                    loaded = true
                    onLoaded?.invoke()
                }
            }

            // Network failures and HTTP error statuses (below) both go through handleError's
            // main-frame filter.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                handleError(request)
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                handleError(request)
            }
        }

        // Exposed to page scripts as window.app.
        jsApi = AppJsApi(context, this, adManager)

        addJavascriptInterface(jsApi, "app")

        // One-shot timeout: if no page has finished and no main-page error was reported within
        // 10000 ms, handleError(null) reports failure. Removing the callbacks and dropping the
        // handler ensures it runs only once.
        mainHandler = Handler(Looper.getMainLooper())
        mainHandler!!.postDelayed({
            mainHandler?.removeCallbacksAndMessages(null)
            mainHandler = null
            if (!loaded && !exceptionHandled) {
                handleError(null)
            }
        }, 10000)

        // Loaded last, after the clients and the JavaScript interface are in place, so the first
        // page already sees them.
        loadUrl(url)
    }

    fun formatSharedUris(uris : List<Uri?>?): String {
        if (uris == null) return "[]"
        val mimeTypeMap = MimeTypeMap.getSingleton()
        return "[" + uris.filterNotNull().joinToString(separator = ",") {
            val ext = mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(it))
            "\"" + nativeFilesPrefix + Uri.encode(it.toString()) + "." + ext + "\""
        } + "]"
    }

    /**
     * Headers for natively served files: CORS open to any origin, plus caching for one hour (3600
     * s).
     */
    private fun buildResponseHeaders(): Map<String, String> {
        val date = synchronized(dateFormat) { dateFormat.format(Date()) } + " GMT"
        return mapOf(Pair("Connection", "close"),
                Pair("Date", date),
                Pair("Access-Control-Allow-Origin", "*"),
                Pair("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS"),
                Pair("Access-Control-Max-Age", "600"),
                Pair("Access-Control-Allow-Credentials", "true"),
                Pair("Access-Control-Allow-Headers", "accept, authorization, Content-Type"),
                Pair("Via", "1.1 vegur"),
                Pair("Cache-Control", "max-age=3600"))
    }


    /**
     * Shared URIs come from clipData when present, otherwise from intent.data; with neither, the
     * page receives [].
     */
    fun handleShareIntent(intent: Intent) {
        var uris: List<Uri?>? = null
        intent.clipData?.also {  clipData ->
            uris = ArrayList<Uri>().apply {
                var i = 0
                val itemCount = clipData.itemCount
                // This guard keeps the do-while from reading item 0 of an empty ClipData.
                if (itemCount > 0)
                do {
                    add(clipData.getItemAt(i++).uri)
                } while (i < itemCount)
            }
        } ?: intent.data?.let { uri ->
            uris = listOf(uri)
        }
        val uriFormatted = formatSharedUris(uris)
        // If the page has not yet defined appReceivedShare, the script polls every 100 ms, calls
        // the function once it appears and then clears the interval.
        jsApi.runScript("if (window.appReceivedShare) window.appReceivedShare($uriFormatted, true); else {" +
                "    const interval1 = setInterval(function() {" +
                "       if (!window.appReceivedShare) return;" +
                "       window.appReceivedShare($uriFormatted, true);" +
                "       clearInterval(interval1);" +
                "}, 100); }")
    }


    private fun buildPreflightResponse(): WebResourceResponse {
         val date = synchronized(dateFormat) { dateFormat.format(Date()) } + " GMT"
        val headers = mapOf(
             Pair("Connection", "close"),
             Pair("Content-Type", "text/plain"),
             Pair("Date", date),
             Pair("Access-Control-Allow-Origin", "https://$host"),
             Pair("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS"),
             Pair("Access-Control-Max-Age", "600"),
             Pair("Access-Control-Allow-Credentials", "true"),
             Pair("Access-Control-Allow-Headers", "accept, authorization, Content-Type"),
             Pair("Via", "1.1 vegur"))

         return WebResourceResponse("text/plain", "UTF-8", 200, "OK",
                 headers, null)
    }
}
