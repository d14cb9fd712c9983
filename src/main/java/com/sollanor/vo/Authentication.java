/*
 * Builds the credential block sent with service calls from the stored Contact, app and device
 * details, and exposes it to ksoap2 as seven indexed string properties. All three index methods
 * use the same order, which differs from the field order: 0 ApplicationID, 1 DeviceID, 2 Username,
 * 3 Pwd, 4 OSVersion, 5 AppVersion, 6 Build.
 */
package com.sollanor.vo;

import android.content.Context;

import com.sollanor.lib.Utilities;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class Authentication implements KvmSerializable {
	public String ApplicationID;
	public String Username;
	public String Pwd;
	public String AppVersion;
	public String Build;
	public String DeviceID;
	public String OSVersion;

	public Authentication(Context context) {
		// Username and Pwd come from the Contact singleton, so they hold the parameters loaded
		// when that singleton was first built.
		Contact contact = Contact.getInstance(context);
		this.ApplicationID = Utilities.getApplicationID();
		this.Username = contact.Username;
		this.Pwd = contact.Pwd;
		this.AppVersion = Utilities.getAppVersion(context);
		this.Build = Utilities.getBuild(context);
		this.DeviceID = Utilities.getDeviceID(context);
		this.OSVersion = android.os.Build.VERSION.RELEASE;
	}
	@Override
	public int getPropertyCount() {
		// Must equal the number of indexes handled below, because ksoap2 asks for indexes 0 to
		// count minus one.
		return 7;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties,
			PropertyInfo info) {
		// Indexes outside 0 to 6 leave info untouched.
		if (index == 0) {
			info.name = "ApplicationID";
			info.type = PropertyInfo.STRING_CLASS;
		}
		if (index == 1) {
			info.name = "DeviceID";
			info.type = PropertyInfo.STRING_CLASS;
		}
		if (index == 2) {
			info.name = "Username";
			info.type = PropertyInfo.STRING_CLASS;
		}
		if (index == 3) {
			info.name = "Pwd";
			info.type = PropertyInfo.STRING_CLASS;
		}
		if (index == 4) {
			info.name = "OSVersion";
			info.type = PropertyInfo.STRING_CLASS;
		}
		if (index == 5) {
			info.name = "AppVersion";
			info.type = PropertyInfo.STRING_CLASS;
		}
		if (index == 6) {
			info.name = "Build";
			info.type = PropertyInfo.STRING_CLASS;
		}
	}

	@Override
	public Object getProperty(int index) {
		// Returns null for an index outside 0 to 6.
		String param = null;
		if (index == 0) {
			param = ApplicationID;
		}
		if (index == 1) {
			param = DeviceID;
		}
		if (index == 2) {
			param = Username;
		}
		if (index == 3) {
			param = Pwd;
		}
		if (index == 4) {
			param = OSVersion;
		}
		if (index == 5) {
			param = AppVersion;
		}
		if (index == 6) {
			param = Build;
		}
		  
		return param;
	}

	@Override
	public void setProperty(int index, Object value) {
		// value must be non-null for indexes 0 to 6 because each branch calls toString on it;
		// other indexes are ignored.
		if (index == 0) {
			ApplicationID = value.toString();
		}
		if (index == 1) {
			DeviceID = value.toString();
		}
		if (index == 2) {
			Username = value.toString();
		}
		if (index == 3) {
			Pwd = value.toString();
		}
		if (index == 4) {
			OSVersion = value.toString();
		}
		if (index == 5) {
			AppVersion = value.toString();
		}
		if (index == 6) {
			Build = value.toString();
		}		
	}
}
