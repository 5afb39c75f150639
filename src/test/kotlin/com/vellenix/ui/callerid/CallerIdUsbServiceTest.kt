/*
 * Checks CallerIdUsbService's timed test callers through its AIDL binder. A registered client gets
 * "TestCaller-n" with fromDevice false every 5 s of main-looper time, and a second registration of
 * the same client adds nothing. Unregistering stops delivery, and destroying the service empties
 * the shared Application callback list and stops the timer.
 */
package com.vellenix.ui.callerid

import android.content.Intent
import android.os.Looper
import callerid.ips.ICallerIdCallback
import callerid.ips.ICallerIdService
import com.vellenix.ui.Application
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallerIdUsbServiceTest {

    @Test
    fun sendsTestCallersToRegisteredClientsUntilDestroyed() {
        val controller = Robolectric.buildService(CallerIdUsbService::class.java).create()
        val service = ICallerIdService.Stub.asInterface(controller.get().onBind(Intent("callerid.ips.ICallerIdService")))
        val calls = mutableListOf<Pair<String, Boolean>>()
        val client = object : ICallerIdCallback.Stub() {
            override fun onIncomingCall(number: String, fromDevice: Boolean) { calls.add(number to fromDevice) }
        }
        service.registerCallback(client)
        service.registerCallback(client)
        val looper = shadowOf(Looper.getMainLooper())

        // 4999 ms bring no call and one more millisecond brings the first, so the first test
        // caller comes exactly 5000 ms after create.
        looper.idleFor(Duration.ofMillis(4999))
        assertTrue(calls.isEmpty())
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(listOf("TestCaller-1" to false), calls)
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("TestCaller-1" to false, "TestCaller-2" to false), calls)

        service.unregisterCallback(client)
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(2, calls.size)

        service.registerCallback(client)
        controller.destroy()
        val callbacks = Application.getApplicationObj().callbacks
        assertTrue(callbacks.isEmpty())
        // Adding the client back by hand shows that the timer itself stopped, not just that the
        // list was emptied.
        callbacks.add(client)
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals("no test caller after destroy", 2, calls.size)
    }
}
