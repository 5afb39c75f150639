// Part of the stand-ins: Robolectric calls the @Resetter of its own shadows only, so this provider
// clears the stand-ins' state after each test as well. It adds no shadows of its own.
package com.vellenix.stubs

import org.robolectric.internal.ClassTracker
import org.robolectric.internal.ShadowProvider

class StandInReset : ShadowProvider {
    override fun reset(classTracker: ClassTracker?) {
        CallerIdBox.opened.clear()
        UsbPermissionDialog.asked.clear()
    }

    override fun getProvidedPackageNames() = emptyArray<String>()

    override fun getShadows() = emptyList<Map.Entry<String, String>>()
}
