/*
 * Holds one SIP account's settings as plain fields with getters and setters and no checks: server,
 * user and auth names, password, proxy, transport, registration lifetime, and the enabled and
 * default flags. Each object gets a random UUID as its id when created. Because the class is
 * Serializable, a stored account keeps that id when read back: Java deserialization restores the
 * field instead of running its initializer.
 */
package smile.util;

import java.io.Serializable;
import java.util.UUID;

/** A SIP account: where it registers, as whom, and whether it is on and the default one. */
public class ConnectionInfo implements Serializable {

    /**
     * Final and assigned nowhere else, so the id is fixed for the object's life; a copy built with
     * new gets a different one.
     */
    private final String id = UUID.randomUUID().toString();
    private String name;
    private String server;
    private String userName;
    private String authName;
    private String password;
    private String proxy;
    private String transport;
    /**
     * Stays 0 until setTExpires is called.
     */
    private int expires;
    private boolean enabled;
    private boolean isDefault;

    public ConnectionInfo() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAuthName() {
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    /** The registration's lifetime in seconds. */
    public String getExpires() {
        // Stored as an int but returned as its decimal text; for example, 3600 gives "3600" and an
        // unset value gives "0".
        return String.valueOf(expires);
    }

    public void setTExpires(int seconds) {
        this.expires = seconds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public String toString() {
        // Plain string joining, so an account with no user or server shows as "null@null".
        return userName + "@" + server;
    }
}
