// Small stand-in for ksoap2's org.ksoap2.serialization.SoapObject: a named element with ordered properties.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	final String namespace;
	final String name;
	final ArrayList<String> names = new ArrayList<String>();
	final ArrayList<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	// The request element: with dotNet its children share its namespace, otherwise they have none.
	String toXml(boolean dotNet) {
		StringBuilder sb = new StringBuilder("<n0:").append(name).append(" xmlns:n0=\"").append(namespace).append("\">");
		for (int i = 0; i < names.size(); i++) {
			write(sb, dotNet ? "n0:" : "", names.get(i), values.get(i));
		}
		return sb.append("</n0:").append(name).append('>').toString();
	}

	private static void write(StringBuilder sb, String prefix, String name, Object value) {
		// No xsi:type attributes are written, unlike ksoap2, whose envelope adds them unless
		// implicitTypes is set.
		sb.append('<').append(prefix).append(name).append('>');
		if (value instanceof KvmSerializable) {
			KvmSerializable k = (KvmSerializable) value;
			for (int i = 0; i < k.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				k.getPropertyInfo(i, null, info);
				write(sb, prefix, info.name, k.getProperty(i));
			}
		} else if (value instanceof Iterable) {
			for (Object o : (Iterable<?>) value) {
				write(sb, prefix, o instanceof KvmSerializable ? o.getClass().getSimpleName() : "string", o);
			}
		} else if (value != null) {
			sb.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		sb.append("</").append(prefix).append(name).append('>');
	}
}
