/*
 * Prepares the edit page for a combo-box system parameter. It reads the "key" request parameter,
 * loads that parameter, converts its combo values into id and value DTOs, and forwards to
 * "editComboBoxParameter". An empty or missing key fails Spring's Assert with
 * IllegalArgumentException. A parameter of any other type also throws IllegalArgumentException, so
 * neither case reaches a forward.
 */
package com.talrarex.struts.action.system;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.dto.administration.ComboValueDto;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.util.Assert;

public class EditComboBoxParameterAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String paramKey = request.getParameter("key");
		Assert.isTrue(StringUtils.isNotEmpty(paramKey), "Parameter key is empty");
		
		SystemParameter parameter = ServiceFactory.getSystemParameterService().getParameter(paramKey);
		if(parameter.getParameterType() == ParameterType.COMBOBOX) {
			List<ComboValueDto> values = parameter.getComboValues().stream().map(comboValue -> {
				return ComboValueDto.builder()
						.id(comboValue.getId())
						.value(comboValue.getValue())
						.build();
			}).collect(Collectors.toList());
			
			request.setAttribute("key", paramKey);
			// The list is stored as JSON text rather than as objects, so the view receives a
			// string. A new ObjectMapper is created on each request.
			request.setAttribute("values", new ObjectMapper().writeValueAsString(values));
			
			return mapping.findForward("editComboBoxParameter");
		} else {
			throw new IllegalArgumentException("Parameter [" + paramKey + "] is not type of COMBOBOX");
		}
	}

}
