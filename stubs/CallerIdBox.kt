// Stand-in for the USB caller-ID box, a device that can't be had here. CallerIdBox is a Robolectric
// shadow of UsbDeviceConnection that plays the box's side of one connection: it hands the app the
// packets queued for it and records what the app answers. device() builds the box's UsbDevice.
package com.vellenix.stubs

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UsbDeviceConnection::class)
class CallerIdBox {
    private val packets = LinkedBlockingQueue<ByteArray>()
    private val answers = Collections.synchronizedList(mutableListOf<String>())
    @Volatile private var sent = 0
    @Volatile private var taken = 0
    @Volatile private var handled = 0
    @Volatile var closed = false
        private set

    @Implementation
    protected fun __constructor__(device: UsbDevice) {
        opened.add(this)
    }

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean) = true

    @Implementation
    protected fun releaseInterface(intf: UsbInterface) = true

    @Implementation
    protected fun close() {
        closed = true
    }

    /** The box sends each packet at its own length, cut to the length asked for. */
    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.address and 0x80 == 0) {
            answers.add(String(buffer, 0, length))
            return length
        }
        // The app reads one packet at a time, so a new read means the last one is handled.
        handled = taken
        val packet = packets.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        packet.copyInto(buffer, 0, 0, minOf(packet.size, length))
        taken++
        return minOf(packet.size, length)
    }

    /** Sends one line of a box script: "hex 41 04 ..." sends those bytes, any other line is text with CR LF. */
    fun send(line: String) {
        sent++
        packets.add(if (line.startsWith("hex ")) line.substring(4).trim().split(Regex("\\s+")).map { it.toInt(16).toByte() }.toByteArray()
                    else (line + "\r\n").toByteArray())
    }

    /** Waits until the app has read and handled every packet sent so far. */
    fun settle(timeoutMillis: Long = 5000) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (handled < sent && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    fun answers(): List<String> = synchronized(answers) { answers.toList() }

    companion object {
        const val VENDOR_ID = 0x1234
        const val PRODUCT_ID = 0x0001

        /** Every connection opened since the test began, oldest first. */
        val opened: MutableList<CallerIdBox> = Collections.synchronizedList(mutableListOf())

        /** A box whose interface 0 reads on endpoint 0 (IN) and writes on endpoint 1 (OUT). */
        fun device(name: String, vendorId: Int = VENDOR_ID, productId: Int = PRODUCT_ID): UsbDevice {
            val intf = UsbInterface(0, 0, "caller-id", 0xFF, 0, 0)
            intf.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x01, 2, 64, 0)))
            val config = UsbConfiguration(1, "caller-id", 0, 50)
            config.setInterfaces(arrayOf(intf))
            return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "box", "caller-id box", "1.0",
                arrayOf(config), null, false, false, false, false, false).build(IUsbSerialReader.Default())
        }

        fun plugIn(context: Context, device: UsbDevice) {
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, false)
            context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        }

        fun unplug(context: Context, device: UsbDevice) {
            shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
            context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        }
    }
}
