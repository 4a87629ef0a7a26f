/*
 * Combines the profile, identity and admin contracts into one service type.
 */
package eu.privevel.astra.user;

public interface IUserManager extends IUserProfileManager, IIdentityManager, IUserAdmin {
	public static final String SOAP_SERVICE_NAME = "UserManager";
}
