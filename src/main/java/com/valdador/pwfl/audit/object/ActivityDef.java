package com.valdador.pwfl.audit.object;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * An activity instance of a process instance as audit details show it: the definitions are found through the
 * workflow engine, the names are translated into the current locale (else the XPDL names, else the ids).
 */
public class ActivityDef {

	private static final Logger log = LoggerFactory.getLogger(ActivityDef.class);

	private final String processId;
	private final String activityId;
	private String processDefId;
	private String activityDefId;

	public ActivityDef(String processId, String activityId) {
		this.processId = processId;
		this.activityId = activityId;
		// the process or activity may be gone (deleted since the audit); the ids then stand for the names
		try {
			AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
			processDefId = adminMisc.getProcessDefinitionId(processId);
			activityDefId = adminMisc.getActivityDefinitionId(processId, activityId);
		} catch (Exception e) {
			log.debug("No definition of activity {} of process {}: {}", activityId, processId, e.getMessage());
		}
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public String getProcessDefId() {
		return processDefId != null ? processDefId : processId;
	}

	public String getActivityDefId() {
		return activityDefId != null ? activityDefId : activityId;
	}

	public String getProcessName() {
		return processDefId != null ? new ProcessDef(processDefId).getProcessName() : processId;
	}

	public String getActivityName() {
		if (processDefId == null || activityDefId == null) {
			return activityId;
		}
		org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance()
				.getPackageByProcessDefinitionId(processDefId);
		if (pack == null) {
			return activityDefId;
		}
		String key = XpdlKey.forPackage(pack.getId()).forProcess(processDefId).forActivity(activityDefId).getKey();
		String name = new I18Nxpdl(LocaleContextHolder.getLocale()).getString(key);
		if (!key.equals(name) && StringUtils.isNotEmpty(name)) {
			return name;
		}
		WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
		if (wp != null) {
			for (Activity activity : wp.getActivities().toElements()) {
				if (activityDefId.equals(activity.getId()) && StringUtils.isNotEmpty(activity.getName())) {
					return activity.getName();
				}
			}
		}
		return activityDefId;
	}
}
