/*
 * Lists the open activities of a process and of its subprocesses, one entry per activity, with the
 * display names of the users assigned to it. getActivityAssignments gets the process ids from
 * InternalProcessService and runs one SQL join of activities and assignments. It then folds the
 * rows, one per assignment, into DTOs kept in a LinkedHashMap. realName turns each resource id
 * into a real name through the engine's user administration.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.workflow.activity.internal.dto.ActivityAssignmentDto;
import com.valdador.pwfl.workflow.process.internal.InternalProcessService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The open activities of a process (and its subprocesses) with the users they are assigned to.
 */
@Service
public class ActivityAssignmentsService {

	/**
	 * The ORDER BY keeps all rows of one activity next to each other and in assignment order, so
	 * the folding below joins the assignee names in a stable order.
	 */
	private static final String SQL = "SELECT a.processid, a.id, a.name, a.laststatetime, s.resourceid, s.isaccepted"
			+ " FROM activities a JOIN assignmentstable s ON s.activity = a.objectid"
			+ " WHERE a.processid IN (:ids) AND a.state IN (1000001, 1000003, 1000005)"
			+ " ORDER BY a.activated, a.objectid, s.objectid";

	@Autowired
	private InternalProcessService internalProcessService;

	@Autowired
	private DataSource dataSource;

	public List<ActivityAssignmentDto> getActivityAssignments(String processId) {
		Set<String> ids = internalProcessService.getProcessAndSubProcessIds(processId);
		// LinkedHashMap keeps activities in the order their first row arrived, which is activation
		// order, and returns them in that order.
		Map<String, ActivityAssignmentDto> byActivity = new LinkedHashMap<>();
		new NamedParameterJdbcTemplate(dataSource).query(SQL, new MapSqlParameterSource("ids", ids), rs -> {
			String activityId = rs.getString(2);
			ActivityAssignmentDto dto = byActivity.get(activityId);
			String assignee = realName(rs.getString(5));
			if (dto == null) {
				// laststatetime is read as milliseconds and wrapped in a Date; the assigned flag
				// starts false and is raised below when a row shows acceptance.
				dto = new ActivityAssignmentDto(rs.getString(1), activityId, rs.getString(3), new Date(rs.getLong(4)),
						false, assignee);
				byActivity.put(activityId, dto);
			} else {
				// Each further assignment row of the same activity appends its name, e.g. rows for
				// A then B give "A, B".
				dto.setAssignees(dto.getAssignees() + ", " + assignee);
			}
			// The activity counts as assigned once any of its rows has a non-zero isaccepted; a
			// later row with zero never clears it.
			if (rs.getInt(6) != 0) {
				dto.setAssigned(true);
			}
		});
		return new ArrayList<>(byActivity.values());
	}

	private static String realName(String userId) {
		try {
			// Any failure of the engine lookup falls back to the raw user id, so one unknown user
			// does not abort the whole query.
			return Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(userId);
		} catch (Exception e) {
			return userId;
		}
	}
}
