/*
 * Compares two versions of one package loaded through XpdlPackageManager and reports each
 * difference as a localized line from the I18N messages. Both public methods build the same line
 * list through differences and only join it differently. The walk starts from the base version,
 * process by process; a process missing from the new version is reported once, and its activities
 * and variables are not checked.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;
import com.talrarex.util.XpdlPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The differences between two loaded versions of an XPDL package that matter to processes moved
 * from the base version to the new one: removed processes, activities and variables, variables
 * of another type and new variables. No difference gives an empty text.
 */
public class XpdlDifferences {

	private final I18N messages;

	public XpdlDifferences(I18N messages) {
		this.messages = messages;
	}

	/** The differences as plain text, one per line. */
	public String getAllXpdlDifferences(String packageId, String baseVersion, String newVersion) {
		// With no differences the list is empty and the result is "".
		return String.join("\n", differences(packageId, baseVersion, newVersion));
	}

	/** The differences as HTML, one per line. */
	public String getAllXpdlDifferencesHtml(String packageId, String baseVersion, String newVersion) {
		List<String> lines = new ArrayList<>();
		for (String line : differences(packageId, baseVersion, newVersion)) {
			// Each line is escaped before joining, so a character such as < in an id shows as text
			// while the <br> separators stay tags.
			lines.add(StringEscapeUtils.escapeHtml4(line));
		}
		return String.join("<br>", lines);
	}

	private List<String> differences(String packageId, String baseVersion, String newVersion) {
		List<String> lines = new ArrayList<>();
		Package base = XpdlPackageManager.getInstance().getPackage(packageId, baseVersion);
		Package next = XpdlPackageManager.getInstance().getPackage(packageId, newVersion);
		if (base == null || next == null) {
			// When a version cannot be loaded, this one line is the whole result; it names the
			// base version if that one is missing, otherwise the new one.
			lines.add(messages.getString("xpdl.differences.versionMissing", packageId, base == null ? baseVersion : newVersion));
			return lines;
		}
		// Processes that exist only in the new version are not reported.
		for (WorkflowProcess process : base.getWorkflowProcesses().toElements()) {
			WorkflowProcess newProcess = next.getWorkflowProcess(process.getId());
			if (newProcess == null) {
				lines.add(messages.getString("xpdl.differences.processRemoved", process.getId()));
				continue;
			}
			for (Activity activity : process.getActivities().toElements()) {
				if (newProcess.getActivity(activity.getId()) == null) {
					lines.add(messages.getString("xpdl.differences.activityRemoved", process.getId(), activity.getId()));
				}
			}
			Map<String, DataField> newVariables = newProcess.getAllVariables();
			Map<String, DataField> variables = process.getAllVariables();
			// Variables are matched by id; one present in both with different basic type names,
			// for example INTEGER then STRING, gives a single type-changed line.
			for (DataField variable : variables.values()) {
				DataField newVariable = newVariables.get(variable.getId());
				if (newVariable == null) {
					lines.add(messages.getString("xpdl.differences.variableRemoved", process.getId(), variable.getId()));
				} else if (!Objects.equals(type(variable), type(newVariable))) {
					lines.add(messages.getString("xpdl.differences.variableTypeChanged", process.getId(), variable.getId(), type(variable),
							type(newVariable)));
				}
			}
			// Second pass, reporting ids present only in the new version.
			for (DataField newVariable : newVariables.values()) {
				if (!variables.containsKey(newVariable.getId())) {
					lines.add(messages.getString("xpdl.differences.variableAdded", process.getId(), newVariable.getId()));
				}
			}
		}
		return lines;
	}

	private static String type(DataField variable) {
		return variable.getDataType().getDataTypes().getBasicType().getType();
	}
}
