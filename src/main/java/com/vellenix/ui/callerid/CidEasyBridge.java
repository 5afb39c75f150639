/*
 * Watches USB attach, detach and permission broadcasts for devices matching one vendor and product
 * id, and gives each permitted device a UsbDataBinder that reads its caller-id packets.
 * bindingList is the shared state: a device mapped to null is waiting for permission, and a device
 * mapped to a binder is open and being read. Permission is asked for one waiting device at a time,
 * and each answer leads to the request for the next. Received calls are appended to the activity's
 * text view on the UI thread, and the caller number is pushed to the AIDL callbacks held by the
 * Application object.
 */
package com.vellenix.ui.callerid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.RemoteException;
import android.util.Log;
import android.widget.TextView;

import callerid.ips.ICallerIdCallback;

import com.vellenix.MainActivity;
import com.vellenix.R;
import com.vellenix.ui.Application;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CidEasyBridge {

    private static final String ACTION_USB_PERMISSION = "com.cideasy.USB_PERMISSION";
    private static final long DEVICE_VENDOR_ID = 0x1234;
	private static final long DEVICE_PRODUCT_ID = 0x0001;
	private PendingIntent mPermissionIntent;

	private UsbManager mUsbManager;
    /**
     * A key with a null value means permission is pending or not yet asked for. A binder value
     * means the device is open. Entries leave the map on detach or on denial.
     */
    private HashMap<UsbDevice, UsbDataBinder> bindingList = new HashMap<UsbDevice, UsbDataBinder>();
    private Context ctx;
    private TextView textView;

    /**
     * The context must be a MainActivity. It is cast here to find the text view, and again in the
     * binder callbacks to reach the UI thread.
     */
    public CidEasyBridge(Context _ctx) {
		ctx = _ctx;
		mUsbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		Connect();
		textView = ((MainActivity) ctx).findViewById(R.id.textView);
    }

	protected void Connect() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        ctx.registerReceiver(mUsbAttachReceiver, filter);

		filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		ctx.registerReceiver(mUsbDetachReceiver, filter);

        // One PendingIntent serves every permission request. The device comes back in EXTRA_DEVICE
        // of the resulting broadcast.
        mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
        filter = new IntentFilter(ACTION_USB_PERMISSION);
        ctx.registerReceiver(mUsbPermissionReceiver, filter);

        // Devices already plugged in before the receivers were registered send no attach
        // broadcast, so the current device list is scanned once here.
        traceUsbDevices();
	}

    BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (dev != null) {
                    // A device still waiting for permission maps to null, so only a binder that
                    // was actually created is shut down before the entry is removed.
                    UsbDataBinder theBinder = bindingList.get(dev);
                    if(theBinder != null) theBinder.onDestroy();
                    bindingList.remove(dev);
                    Log.d("CidEasyBridge", "DEVICE DETACHED : " + dev.getDeviceName());
                }
            }
        }
    };

	BroadcastReceiver mUsbAttachReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				// The attach extra is not read. A full rescan adds every matching device not yet
				// in the map.
				traceUsbDevices();
			}
        }
    };

    private BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // A device detached before the answer is no longer a key, and gets no binder.
                        if (device != null && bindingList.containsKey(device)) {
                            // The binder opens the device in its constructor. replace keeps the
                            // key and swaps the null marker for the binder.
                            UsbDataBinder theBinder = new UsbDataBinder(mUsbManager, device);
                            bindingList.replace(device,theBinder);
                            Log.d("CidEasyBridge", "PERMISSION GRANTED FOR DEVICE ON BUS : " + device.getDeviceName());
                            // StartCidEasyThread clears the listener, so the listener must be set
                            // after this call, never before it.
                            theBinder.StartCidEasyThread(ctx);
                            theBinder.setBinderListener(new UsbDataBinder.binderListener() {
                                @Override
                                public void onBinderLineEvent(char thePort, String theEvent) {
                                    final String sMessage = "LINE EVENT " + theEvent + " ON PORT : " + thePort + "\r\n";
                                    ((MainActivity) ctx).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textView.append(sMessage);
                                        }

                                    });
                                }

                                @Override
                                public void onBinderCliReceived(char thePort, String theDateTime, String theCaller, String theCallee) {
                                    final String sMessage = "Caller:" + theCaller + ",   Dt&Tm:" + theDateTime + ",  Port:" + thePort + ",   Callee:" + theCallee + "\r\n";
                                    Log.d("CidEasyBridge-LOG",sMessage);

                                    // Invia la chiamata agli AIDL callbacks
                                    CidEasyBridge.this.sendToClients(theCaller);

                                    ((MainActivity) ctx).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            textView.append(sMessage);
                                        }

                                    });
                                }
                            });
                        }
                    }
                    else {
                        Log.d("CidEasyBridge - ", "PERMISSION DENIED " + device);
                        // Dropping the entry keeps the denied device from being asked again at
                        // once. It is asked again when a device is attached.
                        bindingList.remove(device);
                    }
                    // Runs after a grant and after a denial alike, so the next waiting device is
                    // asked next.
                    traceBindedDevices();
                }
            }
        }
    };

    /**
     * Adds each matching device not yet known, with a null binder, and leaves known devices
     * untouched. It then starts a permission request.
     */
    private void traceUsbDevices() {

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            // getVendorId and getProductId return int, which is widened to long for the comparison
            // with the constants.
            if ((device.getVendorId() == DEVICE_VENDOR_ID) && (device.getProductId() == DEVICE_PRODUCT_ID)) {
                if(!bindingList.containsKey(device)) {
                    bindingList.put(device,null);
                    Log.d("CidEasyBridge", "NEW DEVICE ATTACHED : " + device.getDeviceName());
                }
            }
        }
        traceBindedDevices();
    }

    /**
     * Requests permission for the first device still mapped to null and stops there. The
     * permission receiver calls this again once the answer arrives, which chains the requests one
     * device at a time.
     */
    private void traceBindedDevices() {

        Iterator<Map.Entry<UsbDevice, UsbDataBinder>> deviceIterator = bindingList.entrySet().iterator();
        while (deviceIterator.hasNext()) {
            Map.Entry<UsbDevice, UsbDataBinder> e = deviceIterator.next();
            UsbDevice device = e.getKey();
            UsbDataBinder binder = e.getValue();
            if (binder == null) {
                Log.d("CidEasyBridge", "PERMISSION REQUESTED FOR DEVICE ON BUS : " + device.getDeviceName());
                mUsbManager.requestPermission(device, mPermissionIntent);
                break;
            }
        }
    }

    // Metodo per inviare la chiamata ai listener AIDL
    private void sendToClients(String number) {
        // Only the caller number is passed to every registered AIDL callback. A callback that
        // throws RemoteException is dropped through the iterator, so the collection must allow
        // removal. The list is held while it is walked, so a client registering from a binder
        // thread waits for the end of the loop.
        Application myApp = Application.Companion.getApplicationObj();
        synchronized (myApp.getCallbacks()) {
            Iterator<ICallerIdCallback> iterator = myApp.getCallbacks().iterator();

            while (iterator.hasNext()) {
                ICallerIdCallback callback = iterator.next();
                try {
                    callback.onIncomingCall(number, true);
                } catch (RemoteException e) {
                    // Rimuovi automaticamente i listener morti (app chiusa/crash)
                    Log.e("CallerIdUsbService", "\u26a0\ufe0f RemoteException, removing callback", e);
                    iterator.remove();
                }
            }
        }
    }
}
