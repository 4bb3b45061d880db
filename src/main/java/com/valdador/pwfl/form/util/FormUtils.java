package com.valdador.pwfl.form.util;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers of the task form endpoints.
 */
public final class FormUtils {

	private FormUtils() {
	}

	/** The login of the user of the session (attribute "username"), or null without a session. */
	public static String getUserIdFromSession(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session == null ? null : (String) session.getAttribute("username");
	}

	/** Whether the process settings ask for the user's password when a task is accepted. */
	public static boolean shouldAcceptTaskWithPassword(String processDefId) {
		if (StringUtils.isBlank(processDefId)) {
			return false;
		}
		String value = SpringContext.getBean(ProcessDataService.class).getProcessData(processDefId, "",
				"acceptTaskWithPassword");
		return Boolean.parseBoolean(StringUtils.trim(value));
	}
}
