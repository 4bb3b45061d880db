package com.talrarex.util.delegation;

import java.util.ArrayList;

/**
 * A class named in the system parameter Delegation.CustomClass (with a public no-argument constructor) that
 * says whom a user may get as substitute.
 */
public interface DelegationUsers {

	// Logins of the allowed substitutes of the user; null means no restriction
	ArrayList<String> getUsersList(String userName);
}
