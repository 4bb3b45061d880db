// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * The XPDL file cannot be read as a package.
 */
public class PackageInvalid extends BaseException {

	private static final long serialVersionUID = 1L;

	public PackageInvalid(String message) {
		super(message);
	}
}
