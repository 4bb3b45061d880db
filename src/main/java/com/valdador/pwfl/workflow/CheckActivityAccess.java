/*
 * Allows a user to see an activity's history only when the activity belongs to the given process
 * and CheckProcessAccess lets the user see that process's history. The second method reads the key
 * from the request for handlers and stores a refusal message.
 */
package com.valdador.pwfl.workflow;

import com.valdador.pwfl.i18n.MessageHelper;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Who may see an activity of the history: anyone who may see the history of its process.
 */
@Component
public class CheckActivityAccess {

	@Autowired
	private CheckProcessAccess checkProcessAccess;

	@Autowired
	private DataSource dataSource;

	public boolean canUserViewActivityHistory(String userName, String processId, String activityId, String rightKey) {
		// A blank activity id is refused before any query runs.
		if (StringUtils.isBlank(activityId)) {
			return false;
		}
		// Counting matching rows confirms that this activity id exists in this process, so access
		// to one process cannot open another process's activity.
		Long count = new JdbcTemplate(dataSource).queryForObject(
				"SELECT count(*) FROM activities WHERE processid = ? AND id = ?", Long.class, processId, activityId);
		// The process check runs only when the activity was found in the process.
		return count != null && count > 0 && checkProcessAccess.canUserViewProcessHistory(userName, processId, rightKey);
	}

	/** A refusal puts its message into the request ("message"). */
	public boolean validateIfUserAllowedToViewActivityHistoryAndSetErrorMessage(HttpServletRequest request,
			String userName, String processId, String activityId) {
		// The key comes from the "processRightKey" parameter and is null when absent.
		if (canUserViewActivityHistory(userName, processId, activityId, request.getParameter("processRightKey"))) {
			return true;
		}
		request.setAttribute("message", MessageHelper.getMessage("Brak_uprawnien"));
		return false;
	}
}
