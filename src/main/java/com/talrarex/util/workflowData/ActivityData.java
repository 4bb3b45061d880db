package com.talrarex.util.workflowData;

import com.talrarex.util.ActionButtons;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Reads data of activity definitions from the XPDL of their process.
 */
public class ActivityData {

	/** Extended attribute of an activity that defines an extra button: "name;action[;destination]". */
	public static final String ADDITIONAL_BUTTON = "ADDITIONAL_BUTTON";

	/**
	 * The extra buttons of the activity with this name in the process definition; null when the definition has
	 * no such activity.
	 */
	public List<ActionButtons> GetActivityAdditionalButtonsByActivityName(String processDefId, String activityName) {
		if (StringUtils.isBlank(processDefId) || StringUtils.isBlank(activityName)) {
			return null;
		}
		WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		if (workflowProcess == null || workflowProcess.getActivities() == null) {
			return null;
		}
		for (Activity activity : workflowProcess.getActivities().toElements()) {
			if (activityName.equals(activity.getName())) {
				return buttons(activity);
			}
		}
		return null;
	}

	private static List<ActionButtons> buttons(Activity activity) {
		List<ActionButtons> buttons = new ArrayList<>();
		ExtendedAttributes attributes = activity.getExtendedAttributes();
		if (attributes == null) {
			return buttons;
		}
		for (ExtendedAttribute attribute : attributes.toElements()) {
			if (!ADDITIONAL_BUTTON.equals(attribute.getName()) || StringUtils.isBlank(attribute.getVValue())) {
				continue;
			}
			String[] parts = attribute.getVValue().split(";", -1);
			String name = parts[0].trim();
			String action = parts.length > 1 ? parts[1].trim() : name;
			String destination = parts.length > 2 ? parts[2].trim() : "";
			buttons.add(new ActionButtons(name, action, destination, null));
		}
		return buttons;
	}
}
