/*
 * Robolectric tests of MainActivity's screen and of the USB flow it starts, with the CallerIdBox
 * and UsbPermissionDialog shadows playing the box and the system permission dialog. Broadcasts and
 * permission answers are delivered through the main looper, so each step is followed by idle()
 * before its result is checked.
 */
package com.vellenix

import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.vellenix.stubs.CallerIdBox
import com.vellenix.stubs.UsbPermissionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Names of the devices with an open permission request, each listed once, so several requests
     * for one device count as a single ask.
     */
    private fun asked() = UsbPermissionDialog.asked.map { it.first.deviceName }.distinct()

    @Test
    fun startsWithTitleAndClearEmptiesText() {
        val activity = start()
        assertEquals(activity.getString(R.string.app_name), activity.title)
        val text = activity.findViewById<TextView>(R.id.textView)!!
        text.text = "Caller:1"
        activity.findViewById<View>(R.id.btnClear)!!.performClick()
        assertEquals("", text.text.toString())
    }

    @Test
    fun asksForMatchingBoxesOneAtATime() {
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        val boxes = listOf("/dev/bus/usb/001/002", "/dev/bus/usb/001/005")
        boxes.forEach { usb.addOrUpdateUsbDevice(CallerIdBox.device(it), false) }
        // Only the two boxes with the default vendor and product ids match; this one differs in
        // vendorId and the next in productId, and neither may be asked.
        usb.addOrUpdateUsbDevice(CallerIdBox.device("/dev/bus/usb/001/003", vendorId = 0x4321), false)
        usb.addOrUpdateUsbDevice(CallerIdBox.device("/dev/bus/usb/001/004", productId = 2), false)
        start()
        // single() fails if both matching boxes are asked at once.
        val first = asked().single()
        assertTrue(first in boxes)

        // answer() replies to the newest request and drops every request for that device.
        UsbPermissionDialog.answer(app, false)
        idle()
        assertTrue("a denied box gets no connection", CallerIdBox.opened.isEmpty())
        assertEquals("a denied box is not asked again", boxes - first, asked())

        UsbPermissionDialog.answer(app, true)
        idle()
        assertEquals(1, CallerIdBox.opened.size)
        assertTrue(asked().isEmpty())
    }

    @Test
    fun detachClosesTheConnectionAndReattachAsksAgain() {
        start()
        val device = CallerIdBox.device("/dev/bus/usb/001/002")
        CallerIdBox.plugIn(app, device)
        idle()
        UsbPermissionDialog.answer(app, true)
        idle()
        val box = CallerIdBox.opened.single()
        assertFalse(box.closed)

        CallerIdBox.unplug(app, device)
        idle()
        assertTrue(box.closed)
        // The first sleep gives the reading side time to stop; after the log is cleared, 300 ms
        // with no new "CEBridge - readReceiver" entries shows that it no longer runs.
        Thread.sleep(1000)
        ShadowLog.clear()
        Thread.sleep(300)
        assertTrue("the reader stops", ShadowLog.getLogsForTag("CEBridge - readReceiver").isEmpty())

        CallerIdBox.plugIn(app, device)
        idle()
        assertEquals(listOf("/dev/bus/usb/001/002"), asked())
    }
}
