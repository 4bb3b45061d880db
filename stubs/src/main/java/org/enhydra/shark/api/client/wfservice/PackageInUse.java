// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * The package is used by another loaded package.
 */
public class PackageInUse extends BaseException {

	private static final long serialVersionUID = 1L;

	public PackageInUse(String message) {
		super(message);
	}
}
