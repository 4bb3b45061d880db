// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfservice;

/**
 * The administration side of the engine.
 */
public interface AdminInterface {

	AdminMisc getAdminMisc();

	ExecutionAdministration getExecutionAdministration();

	PackageAdministration getPackageAdministration();

	UserGroupAdministration getUserGroupAdministration();
}
