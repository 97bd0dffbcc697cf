/*
 * Bundles a Handler with its optional Callback and async flag; the subclass adds nothing.
 */
package app.handler

import android.os.Handler

open class BaseHandlerHolder(val handler: Handler, val callback: Handler.Callback?, val async: Boolean)

class HandlerHolder(handler: Handler, callback: Handler.Callback?, async: Boolean) :
    BaseHandlerHolder(handler, callback, async)
