/*
 * Stand-in for the SOAP client library's SoapSerializationEnvelope (the library is served by
 * no registry here): writes a SOAP 1.1 envelope around the request object and reads the reply.
 * Values are written as their text, without type attributes.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope {

    public static final int VER11 = 110;
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public boolean implicitTypes;
    private SoapObject request;
    private Object response;

    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    /**
     * The text of the first child of the reply's response element, or null where it has none.
     */
    public Object getResponse() {
        return response;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>")
                .append("<n0:").append(request.name).append(" xmlns:n0=\"").append(escape(request.namespace)).append("\">");
        for (int i = 0; i < request.propertyNames.size(); i++) {
            String name = request.propertyNames.get(i);
            xml.append('<').append(name).append('>')
                    .append(escape(String.valueOf(request.propertyValues.get(i))))
                    .append("</").append(name).append('>');
        }
        return xml.append("</n0:").append(request.name).append("></v:Body></v:Envelope>").toString();
    }

    /**
     * Reads a reply envelope; a SOAP Fault in its body is thrown.
     */
    public void parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder().parse(in)
                .getElementsByTagNameNS(ENV, "Body").item(0);
        Element element = body == null ? null : firstElement(body);
        if (element == null) {
            throw new IOException("SOAP reply without a body element");
        }
        if (ENV.equals(element.getNamespaceURI()) && "Fault".equals(element.getLocalName())) {
            throw new IOException("SOAP Fault: " + element.getTextContent().trim());
        }
        Element value = firstElement(element);
        response = value == null ? null : value.getTextContent();
    }

    private static Element firstElement(Node parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
