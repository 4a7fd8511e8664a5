/*
 * Stand-in for the ksoap2 SOAP client library, which no package registry reachable here serves:
 * only the members that the app calls, sending real SOAP 1.1 requests over HttpURLConnection.
 */
package org.ksoap2;

/**
 * A SOAP envelope of one SOAP version.
 */
public class SoapEnvelope {

    public static final int VER11 = 110;

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
