// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE, written for this project:
// a SOAP 1.1 POST over HttpURLConnection; the reply is parsed with the JDK's DOM parser.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HttpTransportSE {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * The envelope's version and dotNet are never read here: every request is written as SOAP 1.1
     * with the method's namespace as the default one, which ksoap2 does only when dotNet is true.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        SoapObject req = envelope.bodyOut;
        byte[] body = requestXml(req).getBytes(StandardCharsets.UTF_8);

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        con.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body);
        }
        int status = con.getResponseCode();
        InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
        byte[] reply = in == null ? new byte[0] : in.readAllBytes();
        if (in != null) in.close();

        Document doc = null;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
        } catch (Exception e) {
            if (status < 400) throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
        }
        NodeList faults = doc == null ? null : doc.getElementsByTagNameNS(SOAP_NS, "Fault");
        if (faults != null && faults.getLength() > 0) {
            NodeList fs = ((Element) faults.item(0)).getElementsByTagName("faultstring");
            throw new IOException(fs.getLength() > 0 ? fs.item(0).getTextContent() : "SOAP Fault");
        }
        if (status >= 400) throw new IOException("HTTP request failed, HTTP status: " + status);

        NodeList bodies = doc.getElementsByTagNameNS(SOAP_NS, "Body");
        Element response = bodies.getLength() > 0 ? firstElement(bodies.item(0)) : null;
        if (response == null) throw new IOException("No response element in SOAP reply");
        Element result = null;
        for (Node n = response.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (req.getName() + "Result").equals(n.getLocalName())) result = (Element) n;
        }
        if (result == null) result = firstElement(response);
        if (result == null) throw new IOException("No result element in SOAP reply");
        // In this stub the result is always a SoapPrimitive holding the element's whole text,
        // whereas ksoap2 turns a result with child elements into a SoapObject.
        envelope.bodyIn = new SoapPrimitive(result.getNamespaceURI(), result.getLocalName(), result.getTextContent());
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static String requestXml(SoapObject req) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
          .append("<soap:Envelope xmlns:soap=\"").append(SOAP_NS).append("\"><soap:Body>");
        // Every caller sets dotNet, so the method element takes its namespace as the default one
        String tag = req.getName();
        sb.append('<').append(tag).append(" xmlns=\"")
          .append(escape(req.getNamespace())).append("\">");
        for (int i = 0; i < req.getPropertyCount(); i++) {
            String name = req.getPropertyName(i);
            Object value = req.getProperty(i);
            sb.append('<').append(name).append('>')
              .append(escape(value == null ? "" : value.toString()))
              .append("</").append(name).append('>');
        }
        sb.append("</").append(tag).append("></soap:Body></soap:Envelope>");
        return sb.toString();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
