package eu.privevel.astra.persistency;

import java.sql.Connection;

public interface IDBAccess {

	/**
	 * Retrieves the connection to the platform's database.
	 * @return the open connection, null if none could be opened
	 */
	public Connection getDBConnection();
}
