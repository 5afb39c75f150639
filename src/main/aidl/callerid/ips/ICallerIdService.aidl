package callerid.ips;

import callerid.ips.ICallerIdCallback;

interface ICallerIdService {
    void registerCallback(ICallerIdCallback cb);
    void unregisterCallback(ICallerIdCallback cb);
}
