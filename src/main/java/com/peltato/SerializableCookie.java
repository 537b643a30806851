/*
 * Wraps an HttpClient Cookie so it can go through Java serialization. The cookie field is
 * transient, so writeObject streams its name, value, comment, domain, expiry date, path, version
 * and secure flag by hand. readObject reads them back in the same order into a new
 * BasicClientCookie.
 */
package com.peltato;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SerializableCookie implements Serializable{
	
	private static final long serialVersionUID = -839236661341696832L;
	/**
	 * The Cookie interface does not extend Serializable, so default serialization skips this field
	 * and the two hooks below carry its state instead.
	 */
	private transient Cookie mCookie;
	
	public SerializableCookie(Cookie cookie) {
		this.mCookie = cookie;	
	}
	
	public Cookie getCookie() {
		return mCookie;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		// readObject must read in exactly this order. The version and secure flag are written as
		// primitives, so they must be read back with readInt and readBoolean, not readObject.
		oos.writeObject(mCookie.getName());
        oos.writeObject(mCookie.getValue());
        oos.writeObject(mCookie.getComment());
        oos.writeObject(mCookie.getDomain());
        oos.writeObject(mCookie.getExpiryDate());
        oos.writeObject(mCookie.getPath());
        oos.writeInt(mCookie.getVersion());
        oos.writeBoolean(mCookie.isSecure());
	}

	private void readObject(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		String name = (String)ois.readObject();
		String value = (String)ois.readObject();
		// Only the fields streamed by writeObject come back; anything else the original cookie
		// held is left unset on the rebuilt one.
		BasicClientCookie c = new BasicClientCookie(name,value);
		c.setComment((String)ois.readObject());
		c.setDomain((String)ois.readObject());
		c.setExpiryDate((Date)ois.readObject());
		c.setPath((String)ois.readObject());
		c.setVersion(ois.readInt());
		c.setSecure(ois.readBoolean());
		mCookie = c;
	}
}
