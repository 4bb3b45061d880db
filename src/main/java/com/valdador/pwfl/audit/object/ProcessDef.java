package com.valdador.pwfl.audit.object;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A process definition as audit details show it: its name translated into the current locale, else its name in the
 * XPDL package, else the id.
 */
public class ProcessDef {

	private final String processDefId;

	public ProcessDef(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public String getProcessName() {
		if (StringUtils.isBlank(processDefId)) {
			return processDefId;
		}
		org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance()
				.getPackageByProcessDefinitionId(processDefId);
		if (pack == null) {
			return processDefId;
		}
		String key = XpdlKey.forPackage(pack.getId()).forProcess(processDefId).getKey();
		String name = new I18Nxpdl(LocaleContextHolder.getLocale()).getString(key);
		if (!key.equals(name) && StringUtils.isNotEmpty(name)) {
			return name;
		}
		WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
		return wp != null && StringUtils.isNotEmpty(wp.getName()) ? wp.getName() : processDefId;
	}
}
