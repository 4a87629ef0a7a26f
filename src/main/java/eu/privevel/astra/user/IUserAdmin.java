package eu.privevel.astra.user;

public interface IUserAdmin {
	
	/**
	 * Creates and register a new user with the given user name and password.
	 * @param username
	 * @param password
	 * @return user identifier of the new created user, null if one with the
	 * same user name already exists.
	 */
	public String createNewUser(String username, String password);
	
	/**
	 * Removes a user from the Database
	 * @param uid
	 * @return true if operation is successful
	 */
	public boolean removeUser(String uid);
	
	/**
	 * Retrieves username for a given user identifier.
	 * @param uid
	 * @return null if operation is successful and no such user exists
	 */
	public String getUsername(String uid);
	
	/**
	 * Adds the community with the given <code>cid</code> identifier
	 * to the list of communities that the user is registered to.
	 * @param userId User identifier
	 * @param cid
	 * @return null if operation was unsuccessful (no such user exists), 
	 * userId otherwise
	 */
	public String addCommuntiy(String userId, String cid);
	
	/**
	 * Removes the community with the given <code>cid</code> identifier
	 * to the list of communities that the user is registered to.
	 * @param userId User identifier
	 * @param cid
	 * @return null if operation was unsuccessful (no such user exists), 
	 * userId otherwise
	 */
	public String removeCommunity(String userId, String cid);
	
	/**
	 * Retrieves all communities to which the user is a member.
	 * @param userId User identifier
	 * @return array of community ids, null if no such user exists
	 */
	public String[] getCommunities(String userId);
	
	/**
	 * Retrieves all registered users.
	 * @return Array of user identifiers. May be null
	 */
	public String[] getUsers();
}
