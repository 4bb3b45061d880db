// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.xpdl;

import java.util.Collection;

import org.enhydra.shark.repositorypersistence.data.XPDLDO;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * The engine's cache of parsed packages, by package Id and version.
 */
public interface XMLInterface {

	Collection<String> getAllPackageIds();

	Collection<String> getAllPackageVersions(String packageId);

	/** The package, or null when it is not in the cache. */
	Package getPackageByIdAndVersion(String packageId, String version);

	/** Parses XPDL bytes (true) or reads a serialized package (false), without caching it. */
	Package openPackageFromStream(byte[] content, boolean isFileStream) throws Exception;

	/** Reads the stored package from its repository row and puts it in the cache. */
	Package openPackageFromStream(XPDLDO xpdl, boolean isFileStream) throws Exception;

	/** Takes the package version out of the cache and returns it, or null. */
	Package closePackageVersion(String packageId, String version);
}
