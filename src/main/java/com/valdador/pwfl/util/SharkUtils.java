package com.valdador.pwfl.util;

import com.talrarex.database.dbspecific.NativeDatabase;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

/**
 * Access to the workflow engine's execution side.
 */
public class SharkUtils {

	/** An execution administration acting for no particular user. */
	public static ExecutionAdministration getExecutionAdministration() {
		return Shark.getInstance().getAdminInterface().getExecutionAdministration();
	}

	/** An execution administration connected as the user. */
	public static ExecutionAdministration createExecutionAdministration(String username) throws BaseException, ConnectFailed {
		ExecutionAdministration executionAdministration = getExecutionAdministration();
		executionAdministration.connect(username, "", "", "");
		return executionAdministration;
	}

	/** A connection to the engine as the user. */
	public static SharkConnection createSharkConnection(String username) throws BaseException, ConnectFailed {
		SharkConnection connection = Shark.getInstance().getSharkConnection();
		connection.connect(username, "", "", "");
		return connection;
	}

	/** The object id column of the engine's tables. */
	public static String getSharkIdColumn() {
		return NativeDatabase.getSharkObjectIdColumnName();
	}
}
