/*
 * Builds Handlers bound to a Looper, choosing the route to an asynchronous one by API level. A
 * main-looper async holder is created once, when this file's top-level properties are initialized.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * runCatching turns any failure while building the holder into null, so initialization never
 * throws.
 */
private val holder : BaseHandlerHolder? = runCatching {
    HandlerHolder(createHandler(Looper.getMainLooper(), true), null, false)
}.getOrNull()


fun createHandler(looper: Looper, async: Boolean) : Handler {
    if (!async) return Handler(looper)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        // before API 28 the async handler is only reachable through the hidden constructor
        try {
            return Handler::class.java.getDeclaredConstructor(Looper::class.java,
                    Handler.Callback::class.java, Boolean::class.java).newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
            return Handler(looper)
        }
    }
    return Handler::class.java
            .getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
}
