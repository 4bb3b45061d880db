package com.valdador.pwfl.workflow;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.workflow.process.internal.InternalProcessService;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Who may see the history of a process: a user with the key of the process (given with its task
 * form), the history right for the process type, or a user who took part in the process or one of
 * its subprocesses (created it, was assigned to or performed an activity).
 */
@Component
public class CheckProcessAccess {

	private static final String PARTICIPANT_SQL = "SELECT count(*) FROM processes p WHERE p.id IN (:ids)"
			+ " AND (p.resourcerequesterid = :user"
			+ " OR EXISTS (SELECT 1 FROM activities a WHERE a.processid = p.id AND a.resourceid = :user)"
			+ " OR EXISTS (SELECT 1 FROM assignmentstable s WHERE s.activityprocessid = p.id AND s.resourceid = :user))";

	@Autowired
	private ShaKey shaKey;

	@Autowired
	private InternalProcessService internalProcessService;

	@Autowired
	private DataSource dataSource;

	public boolean canUserViewProcessHistory(String userName, String processId, String rightKey) {
		if (StringUtils.isBlank(userName) || StringUtils.isBlank(processId)) {
			return false;
		}
		if (StringUtils.isNotBlank(rightKey) && rightKey.equals(shaKey.get(processId))) {
			return true;
		}
		return hasHistoryRight(userName, processId) || tookPart(userName, processId);
	}

	/** As canUserViewProcessHistory without a key; a refusal puts its message into the request ("message"). */
	public boolean validateIfUserAllowedToViewProcessHistoryAndSetErrorMessage(HttpServletRequest request,
			String userName, String processId) {
		String rightKey = request.getParameter("processRightKey");
		if (canUserViewProcessHistory(userName, processId, rightKey)) {
			return true;
		}
		request.setAttribute("message", MessageHelper.getMessage("Brak_uprawnien"));
		return false;
	}

	private boolean hasHistoryRight(String userName, String processId) {
		String processDefId = new JdbcTemplate(dataSource).queryForList(
				"SELECT d.processdefinitionid FROM processes p JOIN processdefinitions d ON d.objectid = p.processdefinition"
						+ " WHERE p.id = ?", String.class, processId)
				.stream().findFirst().orElse(null);
		if (processDefId == null) {
			return false;
		}
		String right = RightTreeBuilder.builder().system().workflow().processes().history().custom(processDefId).build();
		return Authorization.CheckRight(right, userName, false) == Authorization.FULL;
	}

	private boolean tookPart(String userName, String processId) {
		Set<String> ids = internalProcessService.getProcessAndSubProcessIds(processId);
		Long count = new NamedParameterJdbcTemplate(dataSource).queryForObject(PARTICIPANT_SQL,
				new MapSqlParameterSource("ids", ids).addValue("user", userName), Long.class);
		return count != null && count > 0;
	}
}
