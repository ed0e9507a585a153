/*
 * Stand-in for GETL 4 (getl.data.Connection), written from this project's callers: the base of
 * connections, with its settings in params.
 */
package getl.data

import getl.lang.sub.GetlRepository

class Connection implements GetlRepository {
    private Boolean connected = false
    Boolean getConnected() { connected }
    /** Open or close the connection */
    void setConnected(Boolean value) {
        if (value && !connected) doConnect()
        else if (!value && connected) doDisconnect()
        connected = value
    }

    protected void doConnect() { }
    protected void doDisconnect() { }
}
