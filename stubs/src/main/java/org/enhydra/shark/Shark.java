// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.api.common.ExpressionBuilderManager;
import org.enhydra.shark.standin.Admin;
import org.enhydra.shark.standin.Engine;
import org.enhydra.shark.standin.ExpressionBuilders;
import org.enhydra.shark.standin.Tx;
import org.enhydra.shark.standin.UserConnection;
import org.enhydra.shark.utilities.MiscUtilities;

/**
 * The engine's entry point. configure() must run once before any workflow call.
 */
public class Shark {

	private static final Shark INSTANCE = new Shark();

	/** The engine settings; read by name through reflection by the program. */
	private final Properties properties = new Properties();

	public static Shark getInstance() {
		return INSTANCE;
	}

	/**
	 * Configures the engine from the DatabaseManager.DB.sharkdb.* settings (JdbcDriver,
	 * Connection.Url, Connection.User, Connection.Password), creates its tables and sets up its
	 * package cache. All settings stay readable through getProperties().
	 */
	public static synchronized void configure(Properties settings) throws ClassNotFoundException, SQLException, IOException {
		INSTANCE.properties.clear();
		INSTANCE.properties.putAll(settings);
		Engine.configure(INSTANCE.properties);
		SharkEngineManager.getInstance().init();
	}

	public Properties getProperties() {
		return properties;
	}

	public AdminInterface getAdminInterface() {
		return new Admin();
	}

	/** A new connection; connect() binds it to a user. */
	public SharkConnection getSharkConnection() {
		return new UserConnection();
	}

	public SharkTransaction createTransaction() {
		return new Tx();
	}

	public UserTransaction createUserTransaction() {
		return new Tx();
	}

	/** The engine keeps no object caches: every call reads the tables. */
	public void emptyCaches(SharkTransaction t) {
	}

	/** The engine takes no process locks beyond the database's own. */
	public void unlockProcesses(SharkTransaction t) {
	}

	/** Whether the user exists and the password matches the stored digest. */
	public boolean validateUser(String username, String password) {
		try {
			return Engine.callRaw(null, tx -> {
				List<String> stored = Engine.strings(tx, "SELECT password FROM usertable WHERE userid = ?", username);
				return !stored.isEmpty() && stored.get(0) != null && !stored.get(0).isEmpty() && password != null
						&& stored.get(0).equals(MiscUtilities.passwordDigest(password));
			});
		} catch (Exception e) {
			throw new IllegalStateException("Cannot check the user " + username, e);
		}
	}

	public ExpressionBuilderManager getExpressionBuilderManager() {
		return new ExpressionBuilders();
	}
}
