package com.vellenix.ui

import callerid.ips.ICallerIdCallback
import java.util.Collections

class Application: android.app.Application(){
    override fun onCreate() {
        super.onCreate()
        myApp = this
    }

    // Reached from binder threads, the main thread and the USB reader threads, so it is walked
    // only while its lock is held.
    val callbacks: MutableList<ICallerIdCallback> = Collections.synchronizedList(mutableListOf())

    companion object{
        var myApp: Application? = null

        // Throws if called before Application.onCreate has set myApp.
        fun getApplicationObj(): Application {
            return myApp!!
        }

    }
}
