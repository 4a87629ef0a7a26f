package eu.privevel.astra.identity;

public interface IIdentityManager {
	
	/**
	 * Checks that credentials are correct and returns an identifier for as user.
	 * @param username
	 * @param password
	 * @return user identifier if credentials are correct, null otherwise
	 */
	public String authenticateUser(String username, String password);
}
