/*
 * Bound service that keeps a list of remote caller ID callbacks in the shared Application object
 * and pushes a numbered test caller string to each one every five seconds, starting five seconds
 * after creation. Clients add and remove themselves through the binder. The broadcast runs on the
 * main thread and drops any callback whose call throws RemoteException. onCreate must run before
 * any binder call or send, since every path reads myApp with !!.
 */
package com.vellenix.ui.callerid

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import callerid.ips.ICallerIdCallback
import callerid.ips.ICallerIdService
import com.vellenix.ui.Application

class CallerIdUsbService : Service() {

    private var myApp: Application? = null
    private val handler = Handler(Looper.getMainLooper())
    private var counter = 0 // for dummy caller text

    private val binder = object : ICallerIdService.Stub(){
        override fun registerCallback(cb: ICallerIdCallback?) {
            cb?.let {
                // Locking on the list itself keeps the contains-then-add pair from interleaving
                // with another registration or with sendToClients walking the list, so the same
                // callback is never added twice.
                synchronized(myApp!!.callbacks) {
                    if (!myApp!!.callbacks.contains(it)) {
                        myApp!!.callbacks.add(it)
                        Log.d("CallerIdUsbService", "✅ Callback registered: $cb")
                    }
                }
            }
        }

        override fun unregisterCallback(cb: ICallerIdCallback?) {
            cb?.let {
                // This relies on the synchronized list's own lock; a callback that is not in the
                // list is simply ignored.
                myApp!!.callbacks.remove(it)
                Log.d("CallerIdUsbService", "❌ Callback unregistered: $cb")
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        Log.d("CallerIdUsbService", "Service bound with intent: ${intent?.action}")
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        myApp = Application.getApplicationObj()
        Log.d("CallerIdUsbService", "Service created ✅")

        // start sending dummy caller ID every 5 seconds
        startSendingTestMessages()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending post, which stops the self-reposting test runnable.
        handler.removeCallbacksAndMessages(null)
        myApp!!.callbacks.clear()
        Log.d("CallerIdUsbService", "Service destroyed 🛑")
    }

    private fun startSendingTestMessages() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                counter++
                val testNumber = "TestCaller-$counter"
                Log.d("CallerIdUsbService", "📞 Sending test caller ID: $testNumber")
                sendToClients(testNumber)
                // The runnable reposts itself, so sends continue until onDestroy clears the
                // handler; counter yields TestCaller-1, then TestCaller-2, and so on.
                handler.postDelayed(this, 5000) // repeat every 5s
            }
        }, 5000)
    }

    /**
     * The list lock is held for the whole walk because iterating a synchronized list is not
     * guarded by its own methods; it.remove drops a failed callback without a
     * ConcurrentModificationException.
     */
    private fun sendToClients(number: String) = synchronized(myApp!!.callbacks) {
        val it = myApp!!.callbacks.iterator()
        while (it.hasNext()) {
            val cb = it.next()
            try {
                cb.onIncomingCall(number, false)
            } catch (e: RemoteException) {
                Log.e("CallerIdUsbService", "⚠️ RemoteException, removing callback", e)
                it.remove()
            }
        }
    }
}
