/*
 * Starts the user manager bundle by building a UserManager, which connects to the database and
 * creates its tables. It then registers that object in the OSGi service registry under the
 * IUserManager interface name, with language and SOAP service-name properties.
 */
package eu.privevel.astra.user.impl;

import eu.privevel.astra.user.IUserManager;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    public void start(BundleContext bc) throws Exception {
	    Properties properties = new Properties();
	    
	    System.out.println();
	    properties.put("Language", "English");
	    properties.put("SOAP.service.name", IUserManager.SOAP_SERVICE_NAME);

	    UserManager um = new UserManager(bc);
	    bc.registerService(IUserManager.class.getName(), um, properties);
	    System.out.println("[User and Identity Manager]: Started Sucessfully");
    }
    
    /**
     * Only logs; the OSGi framework unregisters the service on its own when the bundle stops.
     */
    public void stop(BundleContext bc) throws Exception {
    	System.out.println("UM Activator.stop()");
    }
}
