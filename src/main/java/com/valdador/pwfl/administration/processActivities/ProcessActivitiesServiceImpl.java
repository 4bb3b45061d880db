/*
 * Lists a process definition's activities by finding the package that holds the definition and
 * then the process inside it; an unknown package or process gives an empty list. Each activity
 * becomes a DTO with its id, a name that falls back to the id, and that name and its description
 * translated for the current locale.
 */
package com.valdador.pwfl.administration.processActivities;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service("processActivitiesService")
public class ProcessActivitiesServiceImpl implements ProcessActivitiesService {

	@Override
	public List<ProcessActivityDto> getProcessActivities(String processDefId) {
		List<ProcessActivityDto> activities = new ArrayList<>();
		Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		WorkflowProcess process = pack == null ? null : pack.getWorkflowProcess(processDefId);
		if (process == null) {
			return activities;
		}
		I18Nxpdl translator = new I18Nxpdl(LocaleContextHolder.getLocale());
		for (Activity activity : process.getActivities().toElements()) {
			// The translation key is scoped by package, process and activity ids. Without a
			// translation, the untranslated name, or an empty description, is used; an activity A1
			// with a blank name gets A1 as both names.
			XpdlKey key = XpdlKey.forPackage(pack.getId()).forProcess(processDefId).forActivity(activity.getId());
			String name = StringUtils.defaultIfBlank(activity.getName(), activity.getId());
			activities.add(new ProcessActivityDto(activity.getId(), name, translator.getStringWithDefault(key.getKey(), name),
					translator.getStringWithDefault(key.getKeyDesc(), StringUtils.defaultString(activity.getDescription()))));
		}
		return activities;
	}
}
