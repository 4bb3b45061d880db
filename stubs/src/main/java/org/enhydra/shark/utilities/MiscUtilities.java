// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class MiscUtilities {

	/** The SHA-256 digest of the password, Base64 encoded. */
	public static String passwordDigest(String password) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(digest);
	}
}
