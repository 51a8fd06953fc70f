/*
 * Checked exception that HolyricsWS throws whenever a SOAP call or its URL fails.
 */
package com.prirotia.holyrics.webservice;

public class ConnectionFailedException extends Exception {

    public ConnectionFailedException() {
    }

    public ConnectionFailedException(String message) {
        super(message);
    }
}
