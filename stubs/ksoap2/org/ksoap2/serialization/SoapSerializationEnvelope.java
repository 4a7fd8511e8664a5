/*
 * Stand-in for the ksoap2 SOAP client library, which no package registry reachable here serves:
 * only the members that the app calls, sending real SOAP 1.1 requests over HttpURLConnection.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the request object as a SOAP 1.1 envelope and reads the reply's first result value.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** With dotNet the parameters are written in the operation's namespace, as .asmx expects. */
    public boolean dotNet;

    private SoapObject bodyOut;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The first child of the reply's response element, or null when it has none.
     */
    public Object getResponse() {
        return response;
    }

    public byte[] createRequest() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"").append(ENV).append("\">")
                .append("<soap:Body>");
        String operation = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
        xml.append('<').append(operation).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(bodyOut.namespace)).append("\">");
        for (PropertyInfo property : bodyOut.properties) {
            if (property.value == null) {
                xml.append('<').append(property.name).append(" xsi:nil=\"true\"/>");
            } else {
                xml.append('<').append(property.name).append('>').append(escape(property.value.toString()))
                        .append("</").append(property.name).append('>');
            }
        }
        xml.append("</").append(operation).append("></soap:Body></soap:Envelope>");
        return xml.toString().getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Reads a reply envelope; a SOAP fault, or a reply that is no envelope, throws.
     */
    public void parseResponse(InputStream in) throws IOException {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Malformed SOAP reply", e);
        }
        Element body = firstChildElement(envelope);
        if (!ENV.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())
                || body == null || !"Body".equals(body.getLocalName())) {
            throw new IOException("Not a SOAP 1.1 envelope");
        }
        Element result = firstChildElement(body);
        if (result != null && ENV.equals(result.getNamespaceURI()) && "Fault".equals(result.getLocalName())) {
            throw new IOException("SOAP fault: " + result.getTextContent().trim());
        }
        Element value = result == null ? null : firstChildElement(result);
        response = value == null ? null : new SoapPrimitive(value.getTextContent());
    }

    private static Element firstChildElement(Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
