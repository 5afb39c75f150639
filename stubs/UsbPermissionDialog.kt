// Stand-in for the system's USB permission dialog: a Robolectric shadow of UsbManager whose
// requestPermission keeps the device and the app's PendingIntent until answer() gives the user's
// choice, which is sent back through that PendingIntent as Android does.
package com.vellenix.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class UsbPermissionDialog : ShadowUsbManager() {

    @Implementation
    protected fun requestPermission(device: UsbDevice, intent: PendingIntent) {
        asked.add(device to intent)
    }

    companion object {
        /** The open requests, oldest first. */
        val asked: MutableList<Pair<UsbDevice, PendingIntent>> = Collections.synchronizedList(mutableListOf())

        /** Answers the newest request, which also closes the older ones for its device. */
        fun answer(context: Context, allow: Boolean): UsbDevice {
            val (device, intent) = asked.last()
            asked.removeAll { it.first == device }
            intent.send(context, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
            return device
        }
    }
}
