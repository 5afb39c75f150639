/*
 * Shows the main layout, lets the clear button empty the text view, and constructs a CidEasyBridge
 * with this activity on each creation.
 */
package com.vellenix

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.vellenix.ui.callerid.CidEasyBridge

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<android.view.View>(R.id.btnClear)!!.setOnClickListener {
            findViewById<TextView>(R.id.textView)!!.text = ""
        }
        CidEasyBridge(this)
    }
}
