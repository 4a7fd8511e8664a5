/*
 * Stand-in for the ksoap2 SOAP client library, which no package registry reachable here serves:
 * only the members that the app calls, sending real SOAP 1.1 requests over HttpURLConnection.
 */
package org.ksoap2.serialization;

/**
 * A simple value of a SOAP reply; toString gives its text.
 */
public class SoapPrimitive {

    private final String value;

    SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
