/*
 * Lists the dynamic views of a user: for each process type that ProcessService returns for the
 * user name, one view for each ProcessSearchViewType constant, in the enum's order. Each view's id
 * joins "dynamic", the process definition id and the kind's name with "|".
 */
package com.valdador.pwfl.search.dynamic;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.dynamic.dto.DynamicViewDto;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The dynamic views a user may open: one of every kind for each process type the user may create.
 */
@Service
public class DynamicViewService {

	@Autowired
	private ProcessService processService;

	public List<DynamicViewDto> getDynamicViewsForUser(User user) {
		List<DynamicViewDto> views = new ArrayList<>();
		// A null user gets an empty list without asking ProcessService.
		if (user == null) {
			return views;
		}
		for (ProcessType processType : processService.getProcessTypesForUser(user.getUserName())) {
			for (ProcessSearchViewType type : ProcessSearchViewType.values()) {
				views.add(getDynamicViewDto(processType, type));
			}
		}
		return views;
	}

	public DynamicViewDto getDynamicViewDto(ProcessType processType, ProcessSearchViewType type) {
		// Uses the localized message for the kind when there is one, else the kind's own label; a
		// blank process name falls back to the definition id, giving a title such as "<defId> -
		// <label>".
		String typeName = MessageHelper.getOptionalMessage("ProcessSearchViewType." + type.name());
		String processName = StringUtils.defaultIfBlank(processType.getName(), processType.getProcessDefId());
		return new DynamicViewDto("dynamic|" + processType.getProcessDefId() + "|" + type.name(),
				processName + " - " + StringUtils.defaultIfBlank(typeName, type.getLabel()),
				processType.getProcessDefId(), type);
	}
}
