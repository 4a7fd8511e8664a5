/*
 * Stand-in for the ksoap2 SOAP client library, which no package registry reachable here serves:
 * only the members that the app calls, sending real SOAP 1.1 requests over HttpURLConnection.
 */
package org.ksoap2.serialization;

/**
 * One named parameter of a SOAP request.
 */
public class PropertyInfo {

    String name;
    Object value;
    Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
