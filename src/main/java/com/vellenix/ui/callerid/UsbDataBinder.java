/*
 * Talks to one caller-id USB device through a bulk read endpoint and a bulk write endpoint on its
 * first interface. A background thread polls the read endpoint, and each packet is sorted by its
 * leading text: handshake packets are acknowledged, status packets become line events, and all
 * other packets are parsed as SDMF or MDMF caller-id records. A record is passed on only if its
 * check digit matches. The parsed fields live in instance fields between parsing and the listener
 * call. onDestroy closes the connection, which also ends the reading thread.
 */
package com.vellenix.ui.callerid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;

public class UsbDataBinder {
    public interface binderListener {
        public void onBinderLineEvent(char thePort, String theEvent);
        public void onBinderCliReceived(char thePort, String theDateTime, String theCaller, String theCallee);
    }

    private static final String dckAnswer = "DCK\r\n";
    private static final String ackAnswer = "ACK\r\n";
    private static final String nakAnswer = "NAK\r\n";

    private static final boolean enableCheckDigitControl = true;
	/**
	 * Passed as the force flag to claimInterface, so the claim detaches a kernel driver bound to
	 * the interface.
	 */
	private static boolean _forceclaim = true;

	private Context ctx;
	/**
	 * These are the pause between polls and the bulk transfer timeout, both in milliseconds, used
	 * for reads and writes.
	 */
	private static int _sleept = 100;
	private static int _timeout = 500;

    private binderListener listener;
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    private UsbInterface mIntf;
    /**
     * Volatile because onDestroy, called from the detach receiver, sets it to null while the
     * reading thread tests it on each pass. That null is what stops the loop.
     */
    private volatile UsbDeviceConnection mConnection;
    private UsbEndpoint rEndpoint;
    private UsbEndpoint wEndpoint;
    private Thread _readingThread = null;

    /**
     * Filled by parseSDMF or parseMDMF and read by analyzePackage right after, on the reading
     * thread.
     */
    private char sPort = (char)0;
    private String sDateTime = "";
    private String sCaller = "";
    private String sCallee = "";
    private String sOther = "";

    public UsbDataBinder( UsbManager manager, UsbDevice device) {
        mUsbManager = manager;
        mDevice = device;
        // Endpoint 0 of interface 0 is taken for reading and endpoint 1 for writing. The device is
        // opened here, so a binder is built only once permission has been granted.
        mIntf = mDevice.getInterface(0);
		rEndpoint = mIntf.getEndpoint(0);
		wEndpoint = mIntf.getEndpoint(1);
		mConnection = mUsbManager.openDevice(mDevice);
    }

    public void setBinderListener(binderListener listener) {
        this.listener = listener;
    }

    /**
     * A second call does nothing, because the connection is already null.
     */
    public void onDestroy() {
        if ( mConnection != null) {
            mConnection.releaseInterface(mIntf);
            mConnection.close();
            mConnection = null;
        }
    }

    /**
     * The thread is started at most once per binder. A later call only replaces the context and
     * clears the listener.
     */
    public void StartCidEasyThread(Context _ctx) {
        ctx = _ctx;
        listener = null;
		if (_readingThread == null) {
			_readingThread = new Thread(readerReceiver);
			_readingThread.start();
        }
    }

	/**
	 * The loop ends once onDestroy has closed the connection. Each pass claims the interface with
	 * force, waits up to 500 ms for at most 64 bytes, then sleeps 100 ms. Errors are logged and the
	 * loop goes on.
	 */
	private Runnable readerReceiver = new Runnable() {
        // This single thread reuses the buffer on every pass. Each packet is copied out before it
        // is parsed.
        byte[] bytes = new byte[64];
        @Override
        public void run() {
			while (mConnection != null) {
				try {
					if (mConnection.claimInterface(mIntf, _forceclaim)) {
						int s = mConnection.bulkTransfer(rEndpoint, bytes, bytes.length, _timeout);
						if (s > 0) {
							// Only the s bytes read are passed, so no tail of an earlier packet
							// is left behind. The parsers go by the length byte at index 2.
							analyzePackage(Arrays.copyOf(bytes, s), mDevice.getDeviceName());
                        }
                    }
				    else {
                        Log.d("CidEasyBridge", "CAN'T CLAIM USB");
                    }
				} catch (Exception e) {
					Log.d("CEBridge - readReceiver", Log.getStackTraceString(e));
                }
                // The pause also follows a timeout or an error, so the device is polled at most
                // about ten times a second.
                Sleep(_sleept);
			}
        }
    };

    /**
     * Order matters. A packet that starts with ENQ or ETB gets ACK, and one that starts with STA is
     * a line event, so a caller name holding these letters stays a caller. Anything else gets DCK
     * before its check digit is tested, so DCK is sent even for a packet that then fails the check.
     */
    private void analyzePackage(byte[] bytes, String devPath) {
		try {
            // composeString drops zero bytes and high bytes, so the prefix tests see only the
            // ASCII text of the packet.
            String strPackage = composeString(bytes);
            if (strPackage.startsWith("ENQ")) {
                sendData(ackAnswer, devPath);
            }
            else if (strPackage.startsWith("ETB")) {
				sendData(ackAnswer, devPath);
            }
            else if (strPackage.startsWith("STA")) {
				echoLineEvent(strPackage);
            }
            else {
				sendData(dckAnswer, devPath);
				// The raw bytes go to the check, not the string, because the binary type, length
				// and check bytes are needed as they are.
				if (testCliPackage(bytes)) {
					// successo del controllo chek digit: CALLERID !
					cliReceived(sPort, sDateTime,sCaller,sCallee);
                }
            }
        } catch (Exception e) {
            Log.d("CEBridge - analyzePackage", Log.getStackTraceString(e));
        }
    }

	private void sendData(String sendString, String devPath) {
		try {
			byte[] bytes = sendString.getBytes();
			// The interface is claimed again before each write, as it is before each read.
			if (mConnection.claimInterface(mIntf, _forceclaim)) {
				mConnection.bulkTransfer(wEndpoint, bytes, bytes.length, _timeout);
            }
        } catch (Exception e) {
            Log.d("CEBridge - sendData", Log.getStackTraceString(e));
        }
    }

    private void echoLineEvent(String strPackage) {
		try {
			// The port is the character at index 4. The event runs from index 6 up to the last two
			// characters, so a 12-character package gives indices 6 to 9. A package that is too
			// short throws, and the exception is only logged.
			char thePort = strPackage.substring(4, 5).charAt(0);
			String theEvent = strPackage.substring(6, strPackage.length() - 2);
            if (listener != null) {
                listener.onBinderLineEvent(thePort, theEvent);
            }
        } catch (Exception e) {
            Log.d("CEBridge - echoLineEvent", Log.getStackTraceString(e));
        }
    }

    private boolean testCliPackage(byte[] Package) {
        boolean res = false;
        try {
            // binarySearch needs both arrays sorted in ascending order, so any value added must be
            // kept in that order.
            byte[] portNames = { 65, 66, 67, 68, 83 };          // A,B,C,D,Serial
            int[] pckTypes = { 4, 128 };                        // 4:SDMF,128:MDMF
            byte pPort = Package[0];                            // PORT a,b,c,d,s
            // Bytes are signed, so the MDMF type 0x80 reads as -128. Math.abs turns it back into
            // 128.
            int pType = Math.abs(Package[1]);                   // TYPE 4=SDMF/128=MDMF
            int pLen = Math.abs(Package[2]);
            // Only lengths from 1 to 64 pass, which fits the 64-byte read buffer.
            if ((pLen > 0) && (pLen < 65)) {                    // un limite al num.di byte
                if (Arrays.binarySearch(portNames, pPort) >= 0) { // se Port e' su uno di quelli validi
                    if (Arrays.binarySearch(pckTypes, pType) >= 0) { // se TYPE e' valido...
                        if (pType == 128) { res = parseMDMF(Package); }
                        if (pType == 4) { res = parseSDMF(Package); }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.d("CEBridge - testCliPackage", Log.getStackTraceString(e));
        }
        return res;
    }

    /**
     * The check byte sits right after the data, at index length+3. It must make the sum of bytes 1
     * through that index zero modulo 256. Example: type 4, length 2 and data 0x31 0x32 sum to 105,
     * so the check byte must be 151. If that index lies outside the array, the read throws before
     * the sum, leaving 0 against 123, so the result is false.
     */
    private static boolean testCheckDigit(byte[] inputReport) {
        int cDigit = 123;
        int pDigit = 0;
        try {
            int pLen = inputReport[2] + 3;                  // posizione byte checkdigit
            cDigit = inputReport[pLen] & 0xFF;                         // valore byte checkdigit

            for (int i = 1; (i < pLen); i++) {              // attraverso i bytes da TYPE
                pDigit = (pDigit + (inputReport[i] & 0xFF)) & 0xFF; // somma byte
            }
            pDigit = (256 - pDigit) & 0xFF;                 // operazione checkdigit

        }
        catch (Exception e) {
            Log.d("CEBridge - testCheckDigit", Log.getStackTraceString(e));
        }
        return (pDigit == cDigit);
    }

    private boolean parseMDMF(byte[] Package) {
        // estraggo caller,callee,dateTime,Other (estratto) da MDMF
        try {
            // Counts the port, type and length bytes, the data and the check byte. It is cut to
            // the array length when the read was short.
            int packlength = Package[2] + 4;
            char theChar;
            sPort = (char) Package[0];
            sCaller = "";
            sCallee = "";
            sDateTime = "";
            sOther = "";
            if (packlength > Package.length) { packlength = Package.length; }
            // Each field is a tag byte, a length byte and that many data bytes. Each pass ends
            // with i on the field's last byte, and the i++ at the bottom moves to the next tag.
            // Example: tag 2 at index 3 with length 5 reads indices 5 to 9 as the caller, and the
            // next tag sits at 10.
            int i = 3;
            int datalength;
            if (packlength > 0) {
                while (i < Package.length) {
                    if (Package[i] == 1) {
                        //	DATE AND TIME
                        i++;
                        if (i < packlength - 1) {
                            datalength = Package[i];
                            // The date-time field is always read as 8 bytes, whatever its length
                            // byte says.
                            if (datalength != 8) { datalength = 8; }
                            if ((datalength > 0) && (datalength == 8)) {
                                while ((datalength > 0) & (datalength < packlength)) {
                                    i++;
                                    theChar = (char)Package[i];
                                    sDateTime = sDateTime + theChar;
                                    datalength--;
                                }
                            }
                        }
                    } else if (Package[i] == 2) {
                        //	CALLER
                        i++;
                        if (i < packlength - 1) {
                            datalength = Package[i];
                            // The caller length is cut so the last byte read is at most index
                            // packlength-1.
                            if (datalength > packlength - i - 1) { datalength = packlength - i - 1; }
                            while ((datalength > 0) & (datalength < packlength)) {
                                i++;
                                theChar = (char)Package[i];
                                sCaller = sCaller + theChar;
                                datalength--;
                            }
                        }
                    } else if (Package[i] == 0x22) {
                        //	CALLEE
                        i++;
                        if (i < packlength - 1) {
                            datalength = Package[i];
                            while ((datalength > 0) & (datalength < packlength)) {
                                i++;
                                theChar = (char)Package[i];
                                sCallee = sCallee + theChar;
                                datalength--;
                            }
                        }
                    } else {
                        //	not recognized: ignored
                        i++;
                        // Unknown tags are stepped over by their length byte, and their data is
                        // collected into sOther.
                        if (i < packlength - 1) {
                            datalength = Package[i];
                            while ((datalength > 0) & (datalength < packlength)) {
                                i++;
                                theChar = (char)Package[i];
                                sOther = sOther + theChar;
                                datalength--;
                            }
                        }
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            Log.d("CEBridge - parseMDMF", Log.getStackTraceString(e));
        }
        // The result depends only on the check digit, not on whether parsing finished.
        return testCheckDigit(Package);
    }

    private boolean parseSDMF(byte[] Package) {
        // estraggo caller e dateTime da SDMF
        try {
            int packlength = Package[2] + 4;
            sPort = (char) Package[0];
            sCaller = "";
            sCallee = "";
            sDateTime = "";
            sOther = "";
            // Indices 3 through length+2 are the data bytes. The first 8, indices 3 to 10, are the
            // date and time, and the rest are the caller. Example: length 18 gives 8 date
            // characters and 10 caller characters, and the check byte at index 21 is left out.
            for (int i = 3; (i <= packlength - 2 ); i++) {
                if (i < Package.length) {
                    char theChar = (char)Package[i];
                    if (i < 11) {
                        sDateTime += theChar;
                    } else {
                        sCaller += theChar;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.d("CEBridge - parsesDMF", Log.getStackTraceString(e));
        }
        return testCheckDigit(Package);
    }

    private void cliReceived(char Port, String DateTime, String Caller, String Callee) {
        try {
            // A listener exception is logged here, so it cannot end the reading loop.
            if (listener != null) {
                listener.onBinderCliReceived(Port,DateTime,Caller,Callee);
            }
        }
        catch (Exception e) {
            Log.d("CEBridge - cliReceived", Log.getStackTraceString(e));
        }
    }

	private void Sleep(int milliseconds){
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private String composeString(byte[] bytes) {
		String strPackage = "";
		try {
			StringBuilder stringBuilder = new StringBuilder();
			for (byte aByte : bytes) {
				// Bytes are signed, so only values 1 to 127 are kept. Zero and anything from 0x80
				// up are dropped.
				if (aByte > 0) {
					stringBuilder.append((char) aByte);
				}
			}
			strPackage = stringBuilder.toString();
		} catch (Exception e) {
			Log.d("CEBridge - composeString", Log.getStackTraceString(e));
		}
		return strPackage;
	}
}
