/*
 * Stand-in for the ksoap2 SOAP client library, which no package registry reachable here serves:
 * only the members that the app calls, sending real SOAP 1.1 requests over HttpURLConnection.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * The request element: the operation's name in the service's namespace, with its parameters.
 */
public class SoapObject {

    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }
}
