// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.NotEnabled;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;

/**
 * The engine as one user sees it. Processes created here have that user as requester.
 */
public interface SharkConnection {

	void connect(String userId, String password, String engineName, String scope) throws BaseException, ConnectFailed;

	void disconnect() throws BaseException, NotConnected;

	WfResource getResourceObject() throws BaseException, NotConnected;

	/** Creates a not yet started process of the newest version of the definition. */
	WfProcess createProcess(String packageId, String processDefinitionId) throws BaseException, NotConnected, NotEnabled;

	WfProcess createProcess(SharkTransaction t, String packageId, String processDefinitionId) throws BaseException, NotConnected, NotEnabled;
}
