/*
 * Integration tests for IUserManager against a live database: one embedded Felix framework is
 * started for the whole class, and the persistency and user activators are run directly on its
 * context. The manager and the raw connection are kept in static fields shared by all tests, and
 * every test starts from emptied tables, so the expected results never depend on test order.
 */
package eu.privevel.astra.user.impl;

import static org.junit.Assert.*;

import eu.privevel.astra.persistency.IDBAccess;
import eu.privevel.astra.user.IUserManager;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.apache.felix.framework.Felix;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class UserManagerTest {
	static IUserManager um;
	static Connection conn;

	@BeforeClass
	public static void startFelix() throws Exception {
		Properties conf = new Properties();
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		conf.load(new FileInputStream("conf/config.properties"));
		Felix felix = new Felix(conf);
		felix.start();
		BundleContext bc = felix.getBundleContext();
		// The persistency activator runs first so that its IDBAccess service is already registered
		// when this package's Activator starts.
		new eu.privevel.astra.persistency.impl.Activator().start(bc);
		new Activator().start(bc);
		um = (IUserManager)bc.getService(bc.getServiceReference(IUserManager.class.getName()));
		// The raw connection is used to wipe tables and to inspect stored rows directly.
		conn = ((IDBAccess)bc.getService(bc.getServiceReference(IDBAccess.class.getName()))).getDBConnection();
	}

	@Before
	public void emptyTables() throws Exception {
		// These deletes remove every row, so the configured database must hold only disposable
		// data.
		Statement stmt = conn.createStatement();
		stmt.executeUpdate("DELETE FROM User");
		stmt.executeUpdate("DELETE FROM UserProfileData");
		stmt.executeUpdate("DELETE FROM UserCommunities");
		stmt.close();
	}

	@Test
	public void registerRefusesTakenName() {
		assertEquals("alice@astra", um.createNewUser("alice", "secret"));
		// A second registration of a taken name gets null instead of a new uid.
		assertNull(um.createNewUser("alice", "other"));
	}

	@Test
	public void authenticateChecksPassword() throws Exception {
		String uid = um.createNewUser("alice", "secret");
		ResultSet rs = conn.createStatement().executeQuery("SELECT PASSWORD FROM User");
		rs.next();
		// The password column must not hold the plain text.
		assertNotEquals("secret", rs.getString(1));
		assertEquals(uid, um.authenticateUser("alice", "secret"));
		assertNull(um.authenticateUser("alice", "wrong"));
		// A wrong password and an unknown name both yield null.
		assertNull(um.authenticateUser("bob", "secret"));
	}

	@Test
	public void usernameOfUid() {
		assertEquals("alice", um.getUsername(um.createNewUser("alice", "secret")));
		assertNull(um.getUsername("bob@astra"));
	}

	@Test
	public void removeUserDropsUserAndProfile() {
		String uid = um.createNewUser("alice", "secret");
		um.putProfileTag(uid, "email", "alice@example.org");
		um.addCommuntiy(uid, "c1");
		// Removing a user must also drop their profile tags and community memberships.
		assertTrue(um.removeUser(uid));
		assertNull(um.getUsername(uid));
		assertNull(um.authenticateUser("alice", "secret"));
		assertNull(um.getProfileTag(uid, "email"));
		assertEquals(0, um.getCommunities(uid).length);
	}

	@Test
	public void profileTagsPutGetRemove() {
		String uid = um.createNewUser("alice", "secret");
		um.putProfileTag(uid, "email", "a@example.org");
		// putProfileTag returns the value it replaces, here the first email.
		assertEquals("a@example.org", um.putProfileTag(uid, "email", "b@example.org"));
		assertEquals("b@example.org", um.getProfileTag(uid, "email"));
		// Putting null removes the tag and still returns the old value.
		assertEquals("b@example.org", um.putProfileTag(uid, "email", null));
		assertNull(um.getProfileTag(uid, "email"));
	}

	@Test
	public void saveProfileStoresAttributesOfKnownUser() {
		String uid = um.createNewUser("carol", "secret");
		UserProfile p = new UserProfile(uid);
		p.setAttribute("email", "carol@example.org");
		p.setAttribute("city", "Athens");
		assertTrue(um.saveProfile(p));
		assertEquals("carol@example.org", um.getProfileTag(uid, "email"));
		assertEquals("Athens", um.getProfileTag(uid, "city"));
		p = new UserProfile("nobody@astra");
		p.setAttribute("email", "x@example.org");
		// A profile whose uid has no user is refused, and none of its attributes are stored.
		assertFalse(um.saveProfile(p));
		assertNull(um.getProfileTag("nobody@astra", "email"));
	}

	@Test
	public void communitiesAddListRemove() {
		String uid = um.createNewUser("alice", "secret");
		assertEquals(uid, um.addCommuntiy(uid, "c1"));
		// Joining the same community twice returns null.
		assertNull(um.addCommuntiy(uid, "c1"));
		um.addCommuntiy(uid, "c2");
		String[] cids = um.getCommunities(uid);
		// Sorting makes the check independent of the order the manager returns.
		Arrays.sort(cids);
		assertArrayEquals(new String[] {"c1", "c2"}, cids);
		assertEquals(uid, um.removeCommunity(uid, "c1"));
		assertArrayEquals(new String[] {"c2"}, um.getCommunities(uid));
	}

	@Test
	public void usersListedUntilRemoved() {
		String alice = um.createNewUser("alice", "secret");
		String bob = um.createNewUser("bob", "secret");
		String[] uids = um.getUsers();
		Arrays.sort(uids);
		assertArrayEquals(new String[] {alice, bob}, uids);
		um.removeUser(alice);
		// Only one uid remains, so no sort is needed.
		assertArrayEquals(new String[] {bob}, um.getUsers());
	}
}
