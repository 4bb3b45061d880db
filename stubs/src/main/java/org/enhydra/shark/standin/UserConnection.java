// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.NotEnabled;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

/**
 * A user's connection. connect() binds it to an existing user of the engine; it checks no
 * password, as the program authenticates its users itself (Shark.validateUser checks passwords).
 */
public class UserConnection implements SharkConnection {

	private String user;

	@Override
	public void connect(String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed {
		checkUser(userId);
		this.user = userId;
	}

	static void checkUser(String userId) throws BaseException, ConnectFailed {
		boolean exists = Engine.call(null, tx -> Engine.value(tx, "SELECT objectid FROM usertable WHERE userid = ?", userId) != null);
		if (!exists) {
			throw new ConnectFailed("There is no user " + userId);
		}
	}

	private String user() throws NotConnected {
		if (user == null) {
			throw new NotConnected("The connection has no user");
		}
		return user;
	}

	@Override
	public void disconnect() throws NotConnected {
		user();
		user = null;
	}

	@Override
	public WfResource getResourceObject() throws NotConnected {
		return new ResourceObj(user());
	}

	@Override
	public WfProcess createProcess(String packageId, String processDefinitionId) throws BaseException, NotConnected, NotEnabled {
		return createProcess(null, packageId, processDefinitionId);
	}

	@Override
	public WfProcess createProcess(SharkTransaction t, String packageId, String processDefinitionId)
			throws BaseException, NotConnected, NotEnabled {
		String requester = user();
		try {
			return Engine.callRaw(t, tx -> {
				Engine.DefRow def = Engine.newestDefinition(tx, packageId, processDefinitionId);
				if (def == null) {
					throw new NotEnabled("There is no process definition " + processDefinitionId + " in package " + packageId);
				}
				return new ProcessObj(Engine.createProcess(tx, def, requester, null).id, requester);
			});
		} catch (NotEnabled e) {
			throw e;
		} catch (Exception e) {
			throw Engine.fail(e);
		}
	}
}
