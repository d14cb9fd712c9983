/*
 * Helpers for SOAP calls built on ksoap2. A subclass builds a SoapObject, wraps it with
 * getEnvelope, gets a transport from getHttpTransport and passes both to getResult. getResult
 * returns the parsed response, or null when any exception occurs, in which case the error is only
 * printed.
 */
package com.sollanor.service;

import android.content.Context;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class RemoterOld {
	
	protected String operation = "";
	protected String soapAction = "";

    protected Context context;
	
	protected SoapSerializationEnvelope getEnvelope(SoapObject request)
	{
		// Creating the SOAP1.1 envelope
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = request;
		// Leaves ksoap2's .NET-specific encoding switched off for this envelope.
		envelope.dotNet = false;
		
		return envelope;
	}

	protected HttpTransportSE getHttpTransport()
	{
		HttpTransportSE ht = new HttpTransportSE("https://api.taxiservice.example/ExternalAppService.asmx");
		// With debug on, ksoap2 keeps request and response dumps on the transport.
		ht.debug = true;
		
		return ht;
	}

	
	protected Object getResult(HttpTransportSE ht, SoapSerializationEnvelope envelope)
	{
		Object result = null;
		try 
		{
			// The call is sent with an empty SOAP action; any failure leaves result null.
			ht.call("", envelope);
			result = envelope.getResponse();
		} 
		catch (XmlPullParserException ex)
		{
			ex.printStackTrace();
		} 
		catch (IOException ex) 
		{
			ex.printStackTrace();
		}
		catch (Exception ex) 
		{
			System.out.println("ex " + ex.toString());
		}
		return result;
	}
}
