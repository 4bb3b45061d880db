// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * The package version still has processes in the database.
 */
public class PackageHasActiveProcesses extends BaseException {

	private static final long serialVersionUID = 1L;

	public PackageHasActiveProcesses(String message) {
		super(message);
	}
}
