/*
 * Tests how the bridge that MainActivity constructs handles what the box sends. send() queues
 * packets on the opened CallerIdBox, and settle() waits until the app has asked for the read after
 * the last one. Idling the main looper then runs whatever that handling queued, so the returned
 * text and box.answers() are complete. @Before plugs the box in and allows it before each test
 * feeds its packets.
 */
package com.vellenix.ui.callerid

import android.os.Looper
import android.os.RemoteException
import android.widget.TextView
import callerid.ips.ICallerIdCallback
import callerid.ips.ICallerIdService
import com.vellenix.MainActivity
import com.vellenix.R
import com.vellenix.stubs.CallerIdBox
import com.vellenix.stubs.UsbPermissionDialog
import com.vellenix.ui.Application
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CidEasyBridgeTest {
    private lateinit var text: TextView
    private lateinit var box: CallerIdBox

    /**
     * Raw packets in the "hex" form of CallerIdBox.send(); the bad-packet test derives its
     * variants from sdmf by string edits.
     */
    private val sdmf = "41 04 12 31 32 31 37 31 30 33 30 30 32 31 32 33 34 35 36 37 38 55"
    private val mdmf = "42 80 1F 01 08 31 32 31 37 31 30 33 30 02 0A 33 33 33 31 32 33 34 35 36 37 22 07 30 36 39 38 37 36 35 16"
    private val named = "42 80 1F 01 08 31 32 31 37 31 30 33 30 02 0A 33 33 33 31 32 33 34 35 36 37 07 07 53 54 41 4E 4C 45 59 8A"

    @Before
    fun connect() {
        val app = RuntimeEnvironment.getApplication()
        // The box is present before the activity starts, and the answer and idle below must open
        // exactly one connection, which single() checks.
        CallerIdBox.plugIn(app, CallerIdBox.device("/dev/bus/usb/001/002"))
        text = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById(R.id.textView)!!
        UsbPermissionDialog.answer(app, true)
        shadowOf(Looper.getMainLooper()).idle()
        box = CallerIdBox.opened.single()
    }

    private fun send(vararg packets: String): String {
        packets.forEach(box::send)
        box.settle()
        shadowOf(Looper.getMainLooper()).idle()
        return text.text.toString()
    }

    @Test
    fun answersEnquiriesAndShowsLineEvents() {
        assertEquals("LINE EVENT RING ON PORT : A\r\nLINE EVENT OFF ON PORT : B\r\n",
            send("ENQ", "ETB", "STA A RING", "STA B OFF"))
        // Only ENQ and ETB get an ACK each; the two STA lines show line events but send nothing
        // back.
        assertEquals(listOf("ACK\r\n", "ACK\r\n"), box.answers())
    }

    @Test
    fun showsSdmfAndMdmfCallers() {
        assertEquals("Caller:0212345678,   Dt&Tm:12171030,  Port:A,   Callee:\r\n" +
            "Caller:3331234567,   Dt&Tm:12171030,  Port:B,   Callee:0698765\r\n" +
            "Caller:3331234567,   Dt&Tm:12171030,  Port:B,   Callee:\r\n", send("hex $sdmf", "hex $mdmf", "hex $named"))
        // Every caller packet is answered with DCK, one per packet.
        assertEquals(listOf("DCK\r\n", "DCK\r\n", "DCK\r\n"), box.answers())
    }

    @Test
    fun answersButHidesBadPackets() {
        // The variants change the last byte, the first byte, and the second and last bytes of
        // sdmf; each one is still answered with DCK below but shows nothing.
        val badCheck = sdmf.dropLast(2) + "56"
        val badPort = "45" + sdmf.drop(2)
        val badType = sdmf.take(3) + "05 12 31 32 31 37 31 30 33 30 30 32 31 32 33 34 35 36 37 38 54"
        assertEquals("", send("hex $badCheck", "hex $badPort", "hex $badType"))
        assertEquals(listOf("DCK\r\n", "DCK\r\n", "DCK\r\n"), box.answers())
    }

    @Test
    fun callersReachClientsAndDeadClientsAreDropped() {
        val calls = mutableListOf<Pair<String, Boolean>>()
        val client = object : ICallerIdCallback.Stub() {
            override fun onIncomingCall(number: String, fromDevice: Boolean) { calls.add(number to fromDevice) }
        }
        val dead = object : ICallerIdCallback.Stub() {
            override fun onIncomingCall(number: String, fromDevice: Boolean) = throw RemoteException()
        }
        val late = object : ICallerIdCallback.Stub() {
            override fun onIncomingCall(number: String, fromDevice: Boolean) {}
        }
        val service = ICallerIdService.Stub.asInterface(Robolectric.buildService(CallerIdUsbService::class.java).create().get().onBind(null))
        lateinit var registering: Thread
        val registersLate = object : ICallerIdCallback.Stub() {
            override fun onIncomingCall(number: String, fromDevice: Boolean) {
                // Registers from another thread while the dispatch is running; join(200) waits at
                // most 200 ms, so the dispatch goes on even if the registration blocks.
                registering = thread { service.registerCallback(late) }.apply { join(200) }
            }
        }
        service.registerCallback(dead)
        service.registerCallback(registersLate)
        service.registerCallback(client)
        send("hex $sdmf")
        // Waits without a limit for the late registration to finish once the dispatch is over.
        registering.join()
        assertEquals("a client registering meanwhile waits", listOf("0212345678" to true), calls)
        // The throwing client is gone, the others keep their order, and the late one is added
        // after them without having received this call.
        assertEquals(listOf(registersLate, client, late), Application.getApplicationObj().callbacks)
    }
}
