// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * The XPDL packages of the engine, kept in tables xpdls and xpdldata.
 */
public interface PackageAdministration {

	XMLInterface getXMLInterface();

	/** Brings the engine's package cache in line with the stored packages. */
	void refreshXPDLCache() throws BaseException;

	/**
	 * Stores the XPDL file as the next version of its package (1 for a new package) with its
	 * process definitions, and returns it.
	 */
	Package openPkg(String xpdlFilePath) throws BaseException;

	/** Removes a stored package version that no process uses. */
	void closePkg(String packageId, String version) throws BaseException;
}
