/*
 * Lists the activities of a process and of all its subprocesses with a single query on the
 * workflow engine's tables, ordered by activation time and then object id. Each row is mapped to a
 * HistoryDto, and the display name comes from the package translation, falling back to the stored
 * name. The performer's real name is looked up separately. System tasks are filtered out in Java
 * after mapping, so the query always returns them.
 */
package com.valdador.pwfl.form.service;

import com.valdador.pwfl.form.dto.history.HistoryDto;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.internal.InternalProcessService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The history of a process: its activities and those of its subprocesses, in the order they started.
 */
@Service
public class HistoryService {

	/**
	 * Column 11, assigned, is true when any assignment row exists for the activity; the row mapper
	 * reads the columns by these positions.
	 */
	private static final String SQL = "SELECT a.processid, a.id, a.activitydefinitionid, a.name, a.state, a.resourceid,"
			+ " a.activated, a.laststatetime, d.packageid, d.processdefinitionid,"
			+ " EXISTS (SELECT 1 FROM assignmentstable s WHERE s.activity = a.objectid) AS assigned"
			+ " FROM activities a JOIN processes p ON p.objectid = a.process"
			+ " JOIN processdefinitions d ON d.objectid = p.processdefinition"
			+ " WHERE a.processid IN (:ids) ORDER BY a.activated, a.objectid";

	@Autowired
	private InternalProcessService internalProcessService;

	@Autowired
	private DataSource dataSource;

	/** Without system tasks, the activities nobody was assigned to or performed are left out. */
	public List<HistoryDto> getForProcess(String processId, boolean showSystemTasks) {
		Set<String> ids = internalProcessService.getProcessAndSubProcessIds(processId);
		List<HistoryDto> history = new ArrayList<>();
		new NamedParameterJdbcTemplate(dataSource).query(SQL, new MapSqlParameterSource("ids", ids), rs -> {
			HistoryDto dto = new HistoryDto();
			dto.setProcessId(rs.getString(1));
			dto.setActivityId(rs.getString(2));
			dto.setActivityDefId(rs.getString(3));
			String name = PackageTranslationHelper.getActivityName(rs.getString(9), rs.getString(10), rs.getString(3));
			dto.setActivityName(StringUtils.isNotBlank(name) ? name : rs.getString(4));
			// A state code that ActivityState does not recognise gives a null state text.
			ActivityState state = ActivityState.getState(rs.getLong(5));
			dto.setState(state == null ? null : state.getStateText());
			dto.setPerformer(rs.getString(6));
			dto.setPerformerRealName(realName(rs.getString(6)));
			dto.setStarted(new Date(rs.getLong(7)));
			// An open activity has no finish time; otherwise laststatetime is used as the finish
			// time.
			dto.setFinished(ActivityState.isOpen(state) ? null : new Date(rs.getLong(8)));
			// An activity counts as a system task only when it has no assignment and no performer.
			dto.setSystemTask(!rs.getBoolean(11) && rs.getString(6) == null);
			if (showSystemTasks || !dto.isSystemTask()) {
				history.add(dto);
			}
		});
		return history;
	}

	/**
	 * Returns null when there is no user; if the lookup throws, the login itself is shown instead
	 * of a real name.
	 */
	private static String realName(String userId) {
		if (userId == null) {
			return null;
		}
		try {
			return Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(userId);
		} catch (Exception e) {
			return userId;
		}
	}
}
