package eu.privevel.astra.user;

public interface IUserProfileManager {

	/**
	 * Saves user profile in persistent storage
	 * @param p
	 * @return
	 */
	public boolean saveProfile(eu.privevel.astra.user.impl.UserProfile p);

	/**
	 * Retrieves the data associated with the given <code>tag</code> in the user profile data.
	 * @param uid
	 * @param tag
	 * @return
	 */
	public String getProfileTag(String uid, String tag);
	
	/**
	 * Puts <code>data</code> in the user profile under the label <code>tag</code>. 
	 * If <code>data<code> is null, the element labeled with <code>tag</code> is removed.
	 * @param uid
	 * @param tag
	 * @param data
	 * @return the old data, null if no data existed with the same label
	 */
	public String putProfileTag(String uid, String tag, String data);
}
