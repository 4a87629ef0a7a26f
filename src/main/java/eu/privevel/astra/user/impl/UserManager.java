/*
 * Implements user accounts, profile tags and community membership on one JDBC connection taken
 * from the IDBAccess OSGi service. The User, UserProfileData and UserCommunities tables all key on
 * UID, which is the user name with "@astra" appended. Passwords are stored as a salt:hash string
 * built with PBKDF2, and authentication recomputes the hash with the stored salt. SQL errors are
 * printed, and the method then returns null or false.
 */
package eu.privevel.astra.user.impl;

import eu.privevel.astra.persistency.IDBAccess;
import eu.privevel.astra.user.IUserManager;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class UserManager implements IUserManager {

	Hashtable users;
	Hashtable name2id;
	IDBAccess db;
	Connection conn;
	BundleContext bc;
	
	/**
	 * getDBConnection must run before setupDB, which uses conn; if no IDBAccess service is
	 * registered, db and conn stay null.
	 */
	public UserManager(BundleContext bc) {
		System.out.println("UserManager created");
		this.bc = bc;
		getDBConnection();
		setupDB();
	}
	
	/**
	 * Returns false without writing when the id has no User row. Otherwise each listed attribute
	 * goes through putProfileTag, which only prints its errors, so true means only that the user
	 * existed. Stored tags that are absent from p are left in place.
	 */
	public boolean saveProfile(UserProfile p) {
		if(getUsername(p.getId()) == null)
			return false;
		
		String[] tags = p.listAttributes();
		for(int i = 0; i < tags.length; i++)
			putProfileTag(p.getId(), tags[i], p.getAttribute(tags[i]));
		return true;
	}
	
	private void getDBConnection() {
		ServiceReference sr = bc.getServiceReference(IDBAccess.class.getName());
		if(sr == null) {
			db = null;
			System.out.println("Could not retrieve PM");
			return;
		}
		db = (IDBAccess)bc.getService(sr);
		conn = db.getDBConnection();
	}
	
	/**
	 * CREATE TABLE IF NOT EXISTS leaves existing tables and data untouched, so this can run at
	 * every start. The composite keys allow one row per user and tag, and one per user and
	 * community.
	 */
	private void setupDB() {
		System.out.println("UserManager.setupDB()");
		try {
			Statement stmt = conn.createStatement();
			String query = "CREATE TABLE IF NOT EXISTS User (" +
									"UID VARCHAR(255) PRIMARY KEY, " +
									"USERNAME VARCHAR(255), " +
									"PASSWORD VARCHAR(255))";
			stmt.executeUpdate(query);
			query = "CREATE TABLE IF NOT EXISTS UserProfileData (" +
							"UID VARCHAR(255), " +
							"TAG VARCHAR(255), " +
							"DATA VARCHAR(255), " +
							"PRIMARY KEY(UID,TAG))"; 
			stmt.executeUpdate(query);
			query = "CREATE TABLE IF NOT EXISTS UserCommunities (" +
						"UID VARCHAR(255), " +
						"CID VARCHAR(255), " +
						"ROLE INTEGER, " +
						"PRIMARY KEY(UID,CID))";
			stmt.executeUpdate(query);
			stmt.close();
		} catch (SQLException e) {
			System.out.println("SQLException: " + e.getMessage());
			System.out.println("SQLState: " + e.getSQLState());
			System.out.println("VendorError: " + e.getErrorCode());
		}
	}
	
	/**
	 * Reads the salt from the stored value up to its first colon, rehashes the given password with
	 * it and returns the UID only if the whole string matches. Base64 has no ':' character, so
	 * split()[0] is exactly the salt; for a stored "S:H", hash(password, "S") must give "S:H".
	 * Unknown names, wrong passwords and SQL errors all give null.
	 */
	public String authenticateUser(String username, String password) {
		try {
			String query = "SELECT * FROM User WHERE USERNAME=?";
			PreparedStatement stmt = conn.prepareStatement(query);
			stmt.setString(1, username);
			ResultSet rs = stmt.executeQuery();
			if(rs.first()) {
				String uid = rs.getString("UID");
				String passwd = rs.getString("PASSWORD");
				rs.close();
				stmt.close();
				if(passwd.equals(hash(password, passwd.split(":")[0])))
					return uid;
			}
			stmt.close();
			return null;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns null if the name is already taken. Otherwise it stores a fresh 16-byte random salt,
	 * encoded in Base64 as 24 characters, together with the password hash.
	 */
	public String createNewUser(String username, String password) {
		try {
			String query = "SELECT * FROM User WHERE USERNAME=?";
			PreparedStatement stmt = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			stmt.setString(1, username);
			ResultSet rs = stmt.executeQuery();
			if(rs.first()) {
				stmt.close();
				return null;
			}
			query = "INSERT INTO User VALUES(?,?,?)";
			PreparedStatement insert = conn.prepareStatement(query);
			// The UID is derived from the name, so "alice" becomes "alice@astra"; the same value
			// is returned below.
			insert.setString(1, username + "@astra");
			insert.setString(2, username);
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			insert.setString(3, hash(password, Base64.getEncoder().encodeToString(salt)));
			insert.executeUpdate();
			insert.close();
			stmt.close();
			return username + "@astra";
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Deletes the account row, then the profile tags, then the community rows, each in its own
	 * statement. Returns true whenever none of them throws, even if nothing matched.
	 */
	public synchronized boolean removeUser(String uid) {
		try {
			String query = "DELETE FROM User WHERE UID=?";
			PreparedStatement stmt = conn.prepareStatement(query);
			stmt.setString(1, uid);
			stmt.executeUpdate();
			stmt.close();
			query = "DELETE FROM UserProfileData WHERE UID=?";
			stmt = conn.prepareStatement(query);
			stmt.setString(1, uid);
			stmt.executeUpdate();
			stmt.close();
			query = "DELETE FROM UserCommunities WHERE UID=?";
			stmt = conn.prepareStatement(query);
			stmt.setString(1, uid);
			stmt.executeUpdate();
			stmt.close();
			return true;
		} catch(SQLException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * A null result covers both a missing tag and an SQL error.
	 */
	public String getProfileTag(String uid, String tag) {
		try {
			String query = "SELECT DATA FROM UserProfileData WHERE UID=? AND TAG=?";
			PreparedStatement stmt = conn.prepareStatement(query);
			stmt.setString(1, uid);
			stmt.setString(2, tag);
			ResultSet rs = stmt.executeQuery();
			if(rs.first()) {
				String res = rs.getString("DATA");
				stmt.close();
				return res;
			}
			stmt.close();
			return null;
		} catch(SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * An updatable result set lets the same cursor change the row it found. An existing row is
	 * deleted when data is null and updated otherwise. A missing row gets an insert when data is
	 * non-null and no change when it is null. The old DATA is returned, or null if there was none.
	 */
	public String putProfileTag(String uid, String tag, String data) {
		String ret = null;
		try {
			String query = "SELECT * FROM UserProfileData WHERE UID=? AND TAG=?";
			PreparedStatement stmt = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			stmt.setString(1, uid);
			stmt.setString(2, tag);
			ResultSet rs = stmt.executeQuery();
			if(rs.first()) {
				ret = rs.getString("DATA");
				if(data == null) {
					rs.deleteRow();
				} else {
					rs.updateString("DATA",  data);
					rs.updateRow();
				}
				rs.close();
			} else if(data != null) {
				query = "INSERT INTO UserProfileData VALUES(?,?,?)";
				PreparedStatement insert = conn.prepareStatement(query);
				insert.setString(1, uid);
				insert.setString(2, tag);
				insert.setString(3, data);
				insert.executeUpdate();
				insert.close();
			}
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns null for an unknown uid or on error; saveProfile relies on this as its existence
	 * check.
	 */
	public String getUsername(String uid) {
		try {
			String query = "SELECT USERNAME FROM User WHERE UID=?";
			PreparedStatement stmt = conn.prepareStatement(query);
			stmt.setString(1, uid);
			ResultSet rs = stmt.executeQuery();
			String ret = null;
			if(rs.first()) {
				ret = rs.getString("USERNAME");
				rs.close();
			}
			stmt.close();
			return ret;
		} catch(SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns uid only when a new membership row is inserted; an existing pair or an SQL error
	 * gives null.
	 */
	public String addCommuntiy(String uid, String cid) {
		try {
			String query = "SELECT * FROM UserCommunities WHERE UID=? AND CID=?";
			PreparedStatement stmt = conn.prepareStatement(query);
			stmt.setString(1, uid);
			stmt.setString(2, cid);
			ResultSet rs = stmt.executeQuery();
			String ret = null;
			if(!rs.first()) {
				// ROLE is left unset
				query = "INSERT INTO UserCommunities (UID, CID) VALUES(?,?)";
				PreparedStatement insert = conn.prepareStatement(query);
				insert.setString(1, uid);
				insert.setString(2, cid);
				insert.executeUpdate();
				insert.close();
				ret = uid;
			}
			rs.close();
			stmt.close();
			return ret;
		} catch(SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * An unknown uid gives an empty array; null comes only from an SQL error.
	 */
	public String[] getCommunities(String uid) {
		try {
			String query = "SELECT CID FROM UserCommunities WHERE UID=?";
			PreparedStatement stmt = conn.prepareStatement(query);
			stmt.setString(1, uid);
			return collect(stmt, "CID");
		} catch(SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String[] getUsers() {
		try {
			return collect(conn.prepareStatement("SELECT UID FROM User"), "UID");
		} catch(SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Gathers the column from every row in cursor order and closes both the result set and the
	 * statement, so callers must not reuse stmt.
	 */
	private String[] collect(PreparedStatement stmt, String column) throws SQLException {
		ResultSet rs = stmt.executeQuery();
		Vector v = new Vector();
		while(rs.next()) {
			v.addElement(rs.getString(column));
		}
		String[] ret = (String[])v.toArray(new String[0]);
		rs.close();
		stmt.close();
		return ret;
	}

	/**
	 * Uses PBKDF2 with HMAC-SHA256, 65536 iterations and a 256-bit key. The salt text's bytes are
	 * fed in as they are, not Base64-decoded. Returns salt + ":" + the 44-character Base64 key, or
	 * null if the algorithm is unavailable.
	 */
	private String hash(String password, String salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 65536, 256);
			return salt + ":" + Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns uid whenever the delete runs, even if no row matched; null only on SQL error.
	 */
	public synchronized String removeCommunity(String uid, String cid) {
		try {
			String query = "DELETE FROM UserCommunities WHERE UID=? AND CID=?";
			PreparedStatement stmt = conn.prepareStatement(query);
			stmt.setString(1, uid);
			stmt.setString(2, cid);
			stmt.executeUpdate();
			stmt.close();
			return uid;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

}
