package com.valdador.pwfl.workflow.support;

import com.talrarex.database.UserDelegationsTable;

/**
 * A class named in the system parameter AfterAddDelegation (with a public no-argument constructor); it runs after
 * a substitution was added on the Struts page.
 */
public interface AfterAddDelegation {

	void execute(UserDelegationsTable delegation);
}
