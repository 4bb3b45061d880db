/*
 * Each process goes through updateProcess, which finds its package, loads the target version from
 * XpdlPackageManager, and then, in one further Engine.call, checks the open activities and
 * rewrites the definition reference and name columns. The two public methods differ only in how
 * they pick processes. A process that cannot move is collected and the loop goes on.
 */
package com.talrarex.system.scheduler.tasks.internal;

import com.talrarex.util.XpdlPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.standin.Engine;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Moves processes to another version of their package (run as a MemoryTask by the package administration). A
 * process moves when the target version defines its process and every open activity of it; otherwise it stays and
 * its id is in the returned list.
 */
public class PackageTasks {

	private static Logger log = Logger.getLogger(PackageTasks.class);

	/**
	 * Lists the definition ids of a process's activities whose state keyvalue starts with "open.";
	 * closed activities are never checked.
	 */
	private static final String OPEN_ACTIVITIES = "SELECT a.activitydefinitionid FROM activities a JOIN activitystates s"
			+ " ON s.objectid = a.state WHERE a.processid = ? AND s.keyvalue LIKE 'open.%'";

	/** The given processes (process definition id: process ids) to the target version; the ids that stay. */
	public List<String> updateProcessesToVersion(Map<String, List<String>> processes, int version) throws BaseException {
		List<String> failed = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : processes.entrySet()) {
			for (String processId : entry.getValue()) {
				// The lookup in updateProcess matches both ids, so a process listed under the
				// wrong definition id stays.
				if (!updateProcess(processId, entry.getKey(), version)) {
					failed.add(processId);
				}
			}
		}
		return failed;
	}

	/** Every process of the package version to the target version; the ids that stay. */
	public List<String> updateAllProcessesToVersion(String packageId, String packageVersion, int version) throws BaseException {
		// The version is compared as the given text, and each row is {process id, definition id};
		// each process then moves in its own Engine.call, so a later failure keeps earlier moves.
		List<Object[]> rows = Engine.call(null, tx -> Engine.rows(tx, "SELECT p.id, d.processdefinitionid FROM processes p"
				+ " JOIN processdefinitions d ON d.objectid = p.processdefinition WHERE d.packageid = ? AND d.processdefinitionversion = ?",
				packageId, packageVersion));
		List<String> failed = new ArrayList<>();
		for (Object[] row : rows) {
			if (!updateProcess((String) row[0], (String) row[1], version)) {
				failed.add((String) row[0]);
			}
		}
		return failed;
	}

	private boolean updateProcess(String processId, String processDefinitionId, int version) throws BaseException {
		String packageId = (String) Engine.call(null, tx -> Engine.value(tx, "SELECT d.packageid FROM processes p"
				+ " JOIN processdefinitions d ON d.objectid = p.processdefinition WHERE p.id = ? AND d.processdefinitionid = ?",
				processId, processDefinitionId));
		if (packageId == null) {
			log.warn("No process " + processId + " of definition " + processDefinitionId);
			return false;
		}
		// The int version is turned to text (3 becomes "3"); a missing package and a missing
		// process both give the warning below.
		Package target = XpdlPackageManager.getInstance().getPackage(packageId, Integer.toString(version));
		WorkflowProcess process = target == null ? null : target.getWorkflowProcess(processDefinitionId);
		if (process == null) {
			log.warn("Package " + packageId + " version " + version + " does not define " + processDefinitionId);
			return false;
		}
		// The check and the three updates run in this one call, so returning false from the check
		// leaves the process unchanged.
		return Engine.call(null, tx -> {
			for (String activityDefinitionId : Engine.strings(tx, OPEN_ACTIVITIES, processId)) {
				if (process.getActivity(activityDefinitionId) == null) {
					log.warn("Package " + packageId + " version " + version + " does not define activity " + activityDefinitionId
							+ " of process " + processId);
					return false;
				}
			}
			// Finding the process in the XPDL package does not ensure a matching row here; without
			// one, the process stays and nothing is logged.
			List<Object[]> definition = Engine.rows(tx, "SELECT objectid, name FROM processdefinitions WHERE packageid = ?"
					+ " AND processdefinitionid = ? AND processdefinitionversion = ?", packageId, processDefinitionId, Integer.toString(version));
			if (definition.isEmpty()) {
				return false;
			}
			// Only the first row counts: its objectid becomes the new reference, and its name is
			// copied to all three tables.
			String name = (String) definition.get(0)[1];
			Engine.update(tx, "UPDATE processes SET processdefinition = ?, pdefname = ? WHERE id = ?", definition.get(0)[0], name, processId);
			Engine.update(tx, "UPDATE activities SET pdefname = ? WHERE processid = ?", name, processId);
			Engine.update(tx, "UPDATE assignmentstable SET activityprocessdefname = ? WHERE activityprocessid = ?", name, processId);
			return true;
		});
	}
}
