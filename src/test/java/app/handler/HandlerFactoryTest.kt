/*
 * Checks that createHandler ties its Handler to the given Looper and marks messages asynchronous
 * only when asked.
 */
package app.handler

import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandlerFactoryTest {
    @Test
    fun handlerRunsOnTheLooperAndIsAsynchronousOnlyWhenAsked() {
        val looper = Looper.getMainLooper()
        val async = createHandler(looper, true)
        val sync = createHandler(looper, false)
        assertSame(looper, async.looper)
        assertSame(looper, sync.looper)
        // A Handler sets the asynchronous flag while enqueuing, so the flag is read only after the
        // send.
        assertTrue(async.obtainMessage().also { async.sendMessageAtFrontOfQueue(it) }.isAsynchronous)
        assertFalse(sync.obtainMessage().also { sync.sendMessageAtFrontOfQueue(it) }.isAsynchronous)
    }
}
