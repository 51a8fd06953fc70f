/*
 * Holds a server IP and a winServer flag, and two instances are equal when both fields match.
 */
package com.prirotia.holyrics.model;

public class WebServiceIpPort {

    public final String ip;
    public final boolean winServer;

    public WebServiceIpPort(String ip, boolean winServer) {
        this.ip = ip;
        this.winServer = winServer;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals;
        if (obj instanceof WebServiceIpPort) {
            WebServiceIpPort other = (WebServiceIpPort) obj;
            equals = other.winServer == winServer && other.ip.equals(ip);
        } else {
            // For any object of another type, Object.equals compares identity, so the result is
            // false.
            equals = super.equals(obj);
        }
        return equals;
    }
}
