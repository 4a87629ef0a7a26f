/*
 * Opens one MariaDB JDBC connection at construction from the bundle context's astra.db.url, user
 * and password properties, and returns that same connection to every caller until close.
 */
package eu.privevel.astra.persistency.impl;

import eu.privevel.astra.persistency.IDBAccess;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.osgi.framework.BundleContext;

public class DBAccess implements IDBAccess {

	Connection conn;
	
	public DBAccess(BundleContext bc) {
		try {
			Class.forName("org.mariadb.jdbc.Driver");
			conn = DriverManager.getConnection(bc.getProperty("astra.db.url"), bc.getProperty("astra.db.user"), bc.getProperty("astra.db.password"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Connection getDBConnection() {
		return conn;
	}
	
	public void close() {
		try {
			if(conn != null)
				conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
