/*
 * A hand-built SOAP 1.1 client that the service classes extend. call wraps a method body in an
 * envelope, posts it to the configured endpoint and keeps the whole response as one string.
 * getVariableValue and getArrayStringValue then pull values out by a plain text search for tags.
 * Each instance holds only the last method name and result, so reads must follow their call and
 * come before the next call on the same instance.
 */
package com.sollanor.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.sollanor.vo.Authentication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Remoter {
	
	private URL mUrl;
	private String mResult;
	private String mMethodName;
    protected Context context;
	
	public Remoter() {
		try {
			// The endpoint comes from the sollanor.service.url system property, with a built-in
			// fallback; if the address is malformed, the stack trace is printed and mUrl stays
			// null.
			mUrl = new URL(System.getProperty("sollanor.service.url", "https://api.taxiservice.example/ExternalAppService.asmx"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
    }

    /**
     * Opens the envelope and the method element in the service namespace; call closes both, so
     * mMethodName must be set before this runs.
     */
    protected String getEnvelopeHeader()
    {
        return 
        	"<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " + 
                        "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + 
                     "<soap:Body>" +
                         "<" + mMethodName + " xmlns=\"http://wsi.taxiservice.example/\">";
    }
    
	/**
	 * The whole request is written and the writer closed before the response is read. Response
	 * lines are joined with no separator, so line breaks inside values are lost. An HTTP error
	 * status makes getInputStream throw an IOException.
	 */
	public void call(String methodName, String methodBody) throws IOException, IllegalArgumentException, IllegalAccessException
	{
        mMethodName = methodName;
		URLConnection conn = mUrl.openConnection();
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// The SOAPAction is the namespace plus the method name, matching the element that
		// getEnvelopeHeader opens.
		conn.addRequestProperty("SOAPAction", "http://wsi.taxiservice.example/" + methodName);
		conn.setDoOutput(true);

		// Get the output stream to POST to.
		OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		String body = getEnvelopeHeader();
        body += methodBody;
        body += "</" + methodName + ">" + 
		          "</soap:Body>" +
		       	"</soap:Envelope>";
		wr.write(body);
		wr.flush();
		wr.close();

		// Get the input stream to read from.
		InputStreamReader ird = new InputStreamReader(conn.getInputStream(), "UTF-8");
		BufferedReader rd = new BufferedReader(ird);

		// Iterate through the response.
		mResult = "";
		String line;
		while ((line = rd.readLine()) != null) {
		    mResult += line;
		}
		rd.close();
	}
	

    /**
     * Builds the Authentication element from a new Authentication for the current context; only
     * Username and Pwd are escaped, and the other fields are inserted as they are.
     */
    protected String getAuthentication()
    {
        Authentication authentication = new Authentication(context);
        return "<Authentication>" +
                "<ApplicationID>" + authentication.ApplicationID + "</ApplicationID>" +
                "<DeviceID>" + authentication.DeviceID + "</DeviceID>" +
                "<Username>" + TextUtils.htmlEncode(String.valueOf(authentication.Username)) + "</Username>" +
                "<Pwd>" + TextUtils.htmlEncode(String.valueOf(authentication.Pwd)) + "</Pwd>" +
                "<OSVersion>" + authentication.OSVersion + "</OSVersion>" +
                "<Version>" + authentication.AppVersion + "</Version>" +
                "<Build>" + authentication.Build+ "</Build>" +
                "</Authentication>";
    }
    
	public String getResult() {
        return mResult;
    }
	
	/**
	 * Reads the element named after the method plus Result; for example, after
	 * call("GetFavourites", ...) it looks for GetFavouritesResult.
	 */
	public Object getReturnValue(Class<?> cl) throws IllegalAccessException, InstantiationException, ParseException
	{
		return getVariableValue(mResult, mMethodName + "Result", cl);
	}
	
    public Object getVariableValue(String name, Class<?> cl) throws IllegalAccessException, InstantiationException, ParseException
	{
		return getVariableValue(mResult, name, cl);
	}

	/**
	 * Takes the text between the first opening tag and the first closing tag of name, then
	 * converts it according to whether cl's lowercased class name contains string, double, long,
	 * int, date or boolean, checked in that order. For example, java.lang.Integer matches int. Any
	 * other non-array class is built field by field, and arrays are split per element.
	 */
	@SuppressLint({ "DefaultLocale", "SimpleDateFormat" }) 
	protected Object getVariableValue(String body, String name, Class<?> cl) throws IllegalAccessException, InstantiationException, ParseException
	{
		int start = body.indexOf("<" + name + ">");
		// Moves past "<", the name and ">"; for example, with name "ID" at index 10, the text
		// starts at 14.
		start += name.length() + 2;
		int end = body.indexOf("</" + name + ">");
		String s = "";
		Object value = s;
		if (end != -1)
		{
			s = body.substring(start, end);
			// a text value comes back with XML's escaped characters restored
			value = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
		}
        

		// The conversions below parse the raw text s, so a missing tag gives empty text: the
		// number parses then throw NumberFormatException, and Boolean.parseBoolean gives false.
		// For dates, the T between date and time is replaced by a space to fit the yyyy-MM-dd
		// HH:mm:ss pattern.
		if (!cl.getName().toLowerCase().contains("string"))
		{
			if (cl.getName().toLowerCase().contains("double")) {
				value = Double.parseDouble(s);
			} else if (cl.getName().toLowerCase().contains("long")) {
				value = Long.parseLong(s);
			} else if (cl.getName().toLowerCase().contains("int")) {
				value = Integer.parseInt(s);
			} else if (cl.getName().toLowerCase().contains("date")) {
	            DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            value = dfm.parse(s.replace("T", " "));
			} else if (cl.getName().toLowerCase().contains("boolean")) {
				value = Boolean.parseBoolean(s);
			} else {
				if (!cl.isArray()) {
					// cl needs a no-argument constructor and settable fields; each field is filled
					// by looking up a tag with the field's name inside this element's text.
					Object result = cl.newInstance();
					Field[] fields = cl.getDeclaredFields();
					for (int i = 0; i < fields.length; i++) {
						fields[i].set(result, getVariableValue(s, fields[i].getName(), fields[i].getType()));
					}
					value = result;
				} else {

					if (s.length() > 0)
					{
						// For an array class whose name ends in ".Foo;", this gives Foo, the tag
						// each array element is expected to use.
						String xmlName = cl.getName().substring(cl.getName().lastIndexOf(".") + 1).replace(";", "");
						// Splitting removes the closing tag, so it is appended back to each piece
						// before the piece is parsed as one element.
						String[] items = s.split("</" + xmlName + ">");
						value = Array.newInstance(cl.getComponentType(), items.length); 
						for (int i=0; i < items.length; i++) {
							items[i] += "</" + xmlName + ">"; 
							Array.set(value, i, getVariableValue(items[i], xmlName, cl.getComponentType()));								
						}
					}
					else
					{
						value = Array.newInstance(cl.getComponentType(), 0);
					}
				}
			}
		}
        
		return value;
	}
	
	/**
	 * Returns the inner text of each xmlName element inside name as a plain string, without
	 * converting it. For example, "<X>a</X><X>b</X>" splits into "<X>a" and "<X>b", and removing
	 * the opening tags leaves "a" and "b". A missing or empty name element gives a zero-length
	 * array.
	 */
	protected String[] getArrayStringValue(String body, String name, String xmlName) throws IllegalAccessException, InstantiationException, ParseException
	{
		int start = body.indexOf("<" + name + ">");
		start += name.length() + 2;
		int end = body.indexOf("</" + name + ">");
		String s = "";
		if (end != -1)
		{
			s = body.substring(start, end);
		}

		String[] items;
		if (s.length() > 0)
		{
			items = s.split("</" + xmlName + ">");
			for (int i=0; i < items.length; i++) {
				items[i] = items[i].replace("<" + xmlName + ">", ""); 						
			}
		}
		else
		{
			items = new String[0];
		}
    
		return items;
	}
}
