/*
 * Starts the persistency bundle by building one DBAccess from the bundle context and registering
 * it as the IDBAccess service; stopping closes its connection.
 */
package eu.privevel.astra.persistency.impl;

import eu.privevel.astra.persistency.IDBAccess;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	DBAccess db;
	
	public void start(BundleContext bc) throws Exception {
		db = new DBAccess(bc);
		bc.registerService(IDBAccess.class.getName(), db, null);
		System.out.println("[Persistency Manager]: Started Successfully");
	}
	
	public void stop(BundleContext bc) throws Exception {
		db.close();
		System.out.println("PM Activator.stop()");
	}
}
