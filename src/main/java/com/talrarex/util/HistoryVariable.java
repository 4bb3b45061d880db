/*
 * Reads activity rows through ClassicSearch and turns them into HistoryVariable objects. Every
 * static entry point sets tasks on a new ClassicSearch, fills in its criteria, calls rows (and
 * count, for the search page) and passes the row maps to toResults, which copies the columns into
 * a new instance. getProcessHistory, getActivityHistory and convert look rows up by process or
 * activity ids, while SearchTasksByQuerry maps the task search parameters onto the search. Fields
 * are assigned only in toResults and exposed only through getters, so instances do not change
 * after they are built.
 */
package com.talrarex.util;

import com.talrarex.struts.form.VariableListForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;

/**
 * One activity in the history of a process (or a hit of the task search), read from the engine's tables.
 * activityState is the engine's state number (1000001 for open.running), activityStateName its name.
 */
public class HistoryVariable {

	private String processKey;
	private String processDefId;
	private String processName;
	private String processDescription;
	private String processRequester;
	private String processState;
	/**
	 * 0 when the row has no realizationpercent column or it is not a number.
	 */
	private long realizationPercent;
	private String activityKey;
	private String activityDefId;
	private String activityName;
	private String activityUser;
	private String activityState;
	private String activityStateName;
	/**
	 * The three time fields hold the text that ClassicSearch.formatTime returns, not raw
	 * timestamps.
	 */
	private String activityActivated;
	private String activityLastStateTime;
	private String deadline;
	private String deadlineName;
	/**
	 * true only when the canexecute column is the number 1.
	 */
	private boolean bCanUserExecute;

	/**
	 * The activities of the process, oldest first.
	 */
	public static HistoryVariable[] getProcessHistory(String processId) {
		// A null id returns an empty array without running a search.
		if (processId == null) {
			return new HistoryVariable[0];
		}
		ClassicSearch search = new ClassicSearch();
		search.tasks = true;
		search.processId = processId;
		// A pageSize and offset of 0 ask rows for every hit (see SearchTasksByQuerry), sorted on
		// activityActivated.
		List<HistoryVariable> history = toResults(search.rows(0, 0, 2, "activityActivated"));
		return history.toArray(new HistoryVariable[0]);
	}

	/**
	 * The activity of the process; null when there is none.
	 */
	public static HistoryVariable getActivityHistory(String processKey, String activityId) {
		// A null id returns null without running a search.
		if (activityId == null) {
			return null;
		}
		ClassicSearch search = new ClassicSearch();
		search.tasks = true;
		search.ids = Collections.singletonList(activityId);
		for (HistoryVariable history : toResults(search.rows(0, 0, 0, null))) {
			// The first row whose process key matches wins; a null processKey accepts the first
			// row of any process.
			if (processKey == null || processKey.equals(history.getProcessKey())) {
				return history;
			}
		}
		return null;
	}

	/**
	 * The history rows of the engine's activities, in their order.
	 */
	public static HistoryVariable[] convert(WfActivity[] activities) throws BaseException {
		// An empty or null array returns an empty array without running a search.
		if (activities == null || activities.length == 0) {
			return new HistoryVariable[0];
		}
		List<String> keys = new ArrayList<>();
		for (WfActivity activity : activities) {
			// key() may throw BaseException, which is passed on to the caller.
			keys.add(activity.key());
		}
		ClassicSearch search = new ClassicSearch();
		search.tasks = true;
		search.ids = keys;
		// Rows are collected by activity key and then read back in the order of the given
		// activities, e.g. activities [A, B, C] with rows for C and A give [A, C]. Activities
		// without a row are left out, and when one key has several rows, the last one wins.
		Map<String, HistoryVariable> byKey = new LinkedHashMap<>();
		for (HistoryVariable history : toResults(search.rows(0, 0, 0, null))) {
			byKey.put(history.getActivityKey(), history);
		}
		List<HistoryVariable> results = new ArrayList<>();
		for (String key : keys) {
			if (byKey.containsKey(key)) {
				results.add(byKey.get(key));
			}
		}
		return results.toArray(new HistoryVariable[0]);
	}

	/**
	 * The classic task search. The process criteria count only when useProcessValues is on; the total number of
	 * hits is added to count. pageSize 0 returns every hit; sortOrderType 1 sorts descending.
	 */
	public static HistorySearchResult SearchTasksByQuerry(HttpServletRequest request, String activityDefId,
			String processTaskType, String taskName, String taskStatus, String taskUser, String taskStart,
			String taskFinish, String taskStart2, String taskFinish2, String taskDeadline, String useProcessValues,
			String procType, String procName, String procStatus, String procDescr, String procInitiator,
			String onlyActiveTask, String onlyLoggedUserTask, int pageSize, int offset, int sortOrderType,
			String sortColumnName, Vector<Integer> count) {
		ClassicSearch search = new ClassicSearch();
		search.tasks = true;
		// The user name may be null; onlyUserTasks below is set only when there is one, since that
		// filter needs a user.
		search.userName = SearchProcessVariable.userName(request);
		search.activityDefId = activityDefId;
		search.taskName = taskName;
		search.taskStatus = taskStatus;
		search.taskUser = taskUser;
		search.taskStart = taskStart;
		search.taskFinish = taskFinish;
		search.taskStart2 = taskStart2;
		search.taskFinish2 = taskFinish2;
		search.taskDeadline = taskDeadline;
		search.onlyActiveTasks = ClassicSearch.isOn(onlyActiveTask);
		search.onlyUserTasks = ClassicSearch.isOn(onlyLoggedUserTask) && search.userName != null;
		// processTaskType always sets procType, whereas the procType parameter is used only with
		// the process criteria below.
		search.procType = processTaskType;
		if (ClassicSearch.isOn(useProcessValues)) {
			// The procType parameter is passed as the value of a one-element variables array, not
			// as a field of the search.
			search.variables = new VariableListForm[] { new VariableListForm() };
			search.variables[0].setVarValue(procType);
			search.procName = procName;
			search.procStatus = procStatus;
			search.procDescr = procDescr;
			search.procInitiator = procInitiator;
		}
		// count is an out-parameter: it gets the total number of hits over all pages before the
		// page itself is read, and a null vector skips the extra query.
		if (count != null) {
			count.add(search.count());
		}
		return new HistorySearchResult(toResults(search.rows(pageSize, offset, sortOrderType, sortColumnName)));
	}

	/**
	 * Text columns are cast to String, so such a column holding another type throws
	 * ClassCastException; the percent, state and canexecute columns are read as Object and
	 * type-checked, so any Number type is accepted.
	 */
	private static ArrayList<HistoryVariable> toResults(List<Map<String, Object>> rows) {
		ArrayList<HistoryVariable> results = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			HistoryVariable history = new HistoryVariable();
			history.processKey = (String) row.get("procid");
			history.processDefId = (String) row.get("procdefid");
			history.processName = (String) row.get("procname");
			history.processDescription = (String) row.get("procdescription");
			history.processRequester = (String) row.get("procinitiator");
			history.processState = (String) row.get("procstate");
			Object percent = row.get("realizationpercent");
			history.realizationPercent = percent instanceof Number ? ((Number) percent).longValue() : 0L;
			history.activityKey = (String) row.get("activityid");
			history.activityDefId = (String) row.get("activitydefid");
			history.activityName = (String) row.get("activityname");
			history.activityUser = (String) row.get("activityuser");
			Object state = row.get("activitystateid");
			// The state number is stored as text, e.g. 1000001 becomes "1000001"; a missing state
			// stays null instead of becoming the text "null".
			history.activityState = state == null ? null : String.valueOf(state);
			history.activityStateName = (String) row.get("activitystate");
			history.activityActivated = ClassicSearch.formatTime(row.get("activityactivated"));
			history.activityLastStateTime = ClassicSearch.formatTime(row.get("activitylaststatetime"));
			history.deadline = ClassicSearch.formatTime(row.get("deadline"));
			history.deadlineName = (String) row.get("deadlinename");
			Object canExecute = row.get("canexecute");
			history.bCanUserExecute = canExecute instanceof Number && ((Number) canExecute).intValue() == 1;
			results.add(history);
		}
		return results;
	}

	public String getProcessKey() {
		return processKey;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public String getProcessName() {
		return processName;
	}

	public String getProcessDescription() {
		return processDescription;
	}

	public String getProcessRequester() {
		return processRequester;
	}

	public String getProcessState() {
		return processState;
	}

	public long getRealizationPercent() {
		return realizationPercent;
	}

	public String getActivityKey() {
		return activityKey;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public String getActivityName() {
		return activityName;
	}

	public String getActivityUser() {
		return activityUser;
	}

	public String getActivityState() {
		return activityState;
	}

	public String getActivityStateName() {
		return activityStateName;
	}

	public String getActivityActivated() {
		return activityActivated;
	}

	public String getActivityLastStateTime() {
		return activityLastStateTime;
	}

	public String getDeadline() {
		return deadline;
	}

	public String getDeadlineName() {
		return deadlineName;
	}

	public boolean isBCanUserExecute() {
		return bCanUserExecute;
	}
}
