/*
 * execute only passes procTypeId on to the "replaceVariables" view. The static getReplacements is
 * a separate helper that gathers the replacements belonging to one process definition as DTOs.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplaceVariablesAction extends Action {

	private static final Logger log = LoggerFactory.getLogger(ReplaceVariablesAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String processDefinitionId = request.getParameter("procTypeId");
		request.setAttribute("procTypeId", processDefinitionId);
		return mapping.findForward("replaceVariables");
	}

	/**
	 * Loads every replacement from ReplacementService and keeps those whose process definition id
	 * equals the argument. It converts each kept replacement to a DTO with the same service.
	 */
	public static List<ReplacementDto> getReplacements(String processDefinitionId) {
		ReplacementService replacementService = SpringContext.getBean(ReplacementService.class);
		// Filtering happens in memory after getAll. Because equals is called on each stored id, a
		// null argument matches no replacement.
		return replacementService.getAll().stream()
				.filter(replacement -> replacement.getProcessDefId().equals(processDefinitionId))
				.map(replacement -> replacementService.toDto(replacement)).collect(Collectors.toList());
	}

}
