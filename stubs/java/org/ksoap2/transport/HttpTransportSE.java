// Small stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE: POSTs the envelope as SOAP 1.1 to its URL
// and reads the reply's first body element into envelope.bodyIn as a SoapObject (text-only children become Strings).
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	private final String url;
	public boolean debug;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = ((SoapSerializationEnvelope) envelope).toXml().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		OutputStream out = conn.getOutputStream();
		out.write(request);
		out.close();
		// An HTTP error status makes this throw IOException; ksoap2 instead reads a fault reply
		// from the error stream.
		InputStream in = conn.getInputStream();
		byte[] reply = in.readAllBytes();
		in.close();
		// With debug, ksoap2 keeps requestDump and responseDump fields; this prints both instead.
		if (debug) {
			System.out.println(new String(request, "UTF-8") + "\n" + new String(reply, "UTF-8"));
		}
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply)).getDocumentElement();
		} catch (Exception e) {
			throw new XmlPullParserException(e.toString());
		}
		for (Element part : children(root)) {
			if (part.getLocalName().equals("Body") && !children(part).isEmpty()) {
				envelope.bodyIn = soapObject(children(part).get(0));
				return;
			}
		}
		throw new XmlPullParserException("No SOAP body in reply");
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static SoapObject soapObject(Element e) {
		SoapObject o = new SoapObject(e.getNamespaceURI(), e.getLocalName());
		for (Element c : children(e)) {
			// Text-only children stay Strings, where ksoap2 gives SoapPrimitive objects.
			o.addProperty(c.getLocalName(), children(c).isEmpty() ? c.getTextContent() : soapObject(c));
		}
		return o;
	}
}
