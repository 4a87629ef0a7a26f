/*
 * Holds one user's identifier and an in-memory map of string attributes, which can be set, read
 * back or listed by key.
 */
package eu.privevel.astra.user;

import java.util.Enumeration;
import java.util.Hashtable;

public class UserProfile {
	String id;
	Hashtable data;
	
	public UserProfile(String id){
		this.id = id;
		data = new Hashtable();
	}
	
	/**
	 * Hashtable rejects null keys and values with NullPointerException, so an attribute cannot be
	 * cleared by setting null.
	 */
	public void setAttribute(String attribute, String value) {
		data.put(attribute, value);
	}
	
	public String getAttribute(String attribute) {
		return (String)data.get(attribute);
	}
	
	/**
	 * Keys come out in the Hashtable's unspecified order; an empty profile yields an empty array.
	 */
	public String[] listAttributes() {
		String[] ret = new String[data.size()];
		int i = 0;
		for(Enumeration e = data.keys(); e.hasMoreElements(); ) {
			ret[i++] = (String)e.nextElement();
		}
		return ret;
	}

	public String getId() {
		return id;
	}
	
	
}
