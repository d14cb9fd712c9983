// Small stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope: the request body to send
// (a SoapObject) and the reply's body element, whose first property is the response.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public String toXml() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV11 + "\"><v:Body>"
				+ ((SoapObject) bodyOut).toXml(dotNet) + "</v:Body></v:Envelope>";
	}

	/**
	 * Never throws SoapFault, as ksoap2 does for a fault reply.
	 */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		return body == null || body.values.isEmpty() ? null : body.values.get(0);
	}
}
