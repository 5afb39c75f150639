// Starts the app here with the caller-ID box stand-in, doing the phone's part: it plugs the box in,
// launches MainActivity, allows the USB permission, binds one AIDL client, plays the packets of the
// script named by -Dbox (one a line: "hex 41 04 ..." sends those bytes, any other line is sent as
// text with CR LF), and unplugs the box. Run it with: mvn -q test -Dtest=RunApp -Dbox=stubs/calls.txt
package com.vellenix.stubs

import android.os.Looper
import android.widget.TextView
import callerid.ips.ICallerIdCallback
import callerid.ips.ICallerIdService
import com.vellenix.MainActivity
import com.vellenix.R
import com.vellenix.ui.callerid.CallerIdUsbService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper())
        val device = CallerIdBox.device("/dev/bus/usb/001/002")
        CallerIdBox.plugIn(app, device)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Permission asked for ${UsbPermissionDialog.answer(app, true).deviceName}: allowed")
        looper.idle()
        val box = CallerIdBox.opened.single()

        val service = Robolectric.buildService(CallerIdUsbService::class.java).create().get()
        ICallerIdService.Stub.asInterface(service.onBind(null)).registerCallback(object : ICallerIdCallback.Stub() {
            override fun onIncomingCall(number: String, fromDevice: Boolean) =
                println("Client: onIncomingCall($number, $fromDevice)")
        })

        File(System.getProperty("box", "stubs/calls.txt")).readLines().filter { it.isNotBlank() }.forEach { line ->
            println("Box sends: $line")
            box.send(line)
            box.settle()
            looper.idle()
        }
        looper.idleFor(Duration.ofSeconds(5))

        println("Screen:\n" + activity.findViewById<TextView>(R.id.textView)!!.text)
        println("Box received: " + box.answers().map { it.trim() })
        CallerIdBox.unplug(app, device)
        looper.idle()
        println("Box unplugged, connection closed: ${box.closed}")
    }
}
