package callerid.ips;

/** Told of each caller: fromDevice is true for a caller read from the box, false for a test caller. */
interface ICallerIdCallback {
    void onIncomingCall(String number, boolean fromDevice);
}
