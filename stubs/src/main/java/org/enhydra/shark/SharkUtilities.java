// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;
import org.enhydra.shark.repositorypersistence.DODSRepositoryTransaction;
import org.enhydra.shark.repositorypersistence.data.XPDLQuery;
import org.enhydra.shark.standin.ActivityObj;
import org.enhydra.shark.standin.Engine;
import org.enhydra.shark.standin.ResourceObj;
import org.enhydra.shark.xpdl.XMLInterface;

public class SharkUtilities {

	/** The activity, or null. */
	public static WfActivityInternal getActivity(SharkTransaction t, String processId, String activityId) throws BaseException {
		return Engine.call(t, tx -> Engine.value(tx, "SELECT objectid FROM activities WHERE id = ? AND processid = ?", activityId, processId) == null
				? null : new ActivityObj(processId, activityId, null));
	}

	/** The user's assignment for the activity, or null. */
	public static WfAssignmentInternal getAssignment(SharkTransaction t, String processId, String activityId, String username)
			throws BaseException {
		return new ResourceObj(username).getAssignment(t, processId, activityId);
	}

	/** The resource of the user, or null when the engine has none. */
	public static WfResourceInternal getResource(SharkTransaction t, String username) throws BaseException {
		return Engine.call(t, tx -> Engine.value(tx, "SELECT objectid FROM resourcestable WHERE username = ?", username) == null ? null
				: new ResourceObj(username));
	}

	/**
	 * Brings the package cache in line with the stored packages: stored versions missing from it
	 * are read in, cached versions no longer stored are dropped. Returns whether any was read in.
	 */
	public static boolean synchronizeXPDLCache(RepositoryTransaction t) throws RepositoryException {
		XMLInterface xml = SharkEngineManager.getInstance().getXMLInterface();
		RepositoryPersistenceManager repository = SharkEngineManager.getInstance().getRepositoryPersistenceManager();
		Set<String> stored = new HashSet<>();
		boolean added = false;
		for (String id : repository.getExistingXPDLIds(t)) {
			for (String version : repository.getXPDLVersions(t, id)) {
				stored.add(id + "#" + version);
				if (!xml.getAllPackageVersions(id).contains(version)) {
					XPDLQuery query = new XPDLQuery(((DODSRepositoryTransaction) t).getDODSTransaction());
					query.setQueryXPDLId(id);
					query.setQueryXPDLVersion(version);
					try {
						xml.openPackageFromStream(query.getNextDO(), false);
					} catch (Exception e) {
						throw new RepositoryException("Cannot read package " + id + " version " + version, e);
					}
					added = true;
				}
			}
		}
		for (String id : new ArrayList<>(xml.getAllPackageIds())) {
			for (String version : new ArrayList<>(xml.getAllPackageVersions(id))) {
				if (!stored.contains(id + "#" + version)) {
					xml.closePackageVersion(id, version);
				}
			}
		}
		return added;
	}
}
