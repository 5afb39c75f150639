package com.vellenix.ui

import callerid.ips.ICallerIdCallback

class Application: android.app.Application(){
    override fun onCreate() {
        super.onCreate()
        myApp = this
    }

    val callbacks = mutableListOf<ICallerIdCallback>()

    companion object{
        var myApp: Application? = null

        // Throws if called before Application.onCreate has set myApp.
        fun getApplicationObj(): Application {
            return myApp!!
        }

    }
}
