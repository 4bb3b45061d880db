/*
 * Runs the classic process and task searches and holds one hit of them. Each public search comes
 * as a pair: the getSize method calls count() and the list method calls rows(pageSize, offset,
 * sortOrderType, sortColumnName). Both members of a pair build their ClassicSearch through the
 * same processSearch or taskSearch arguments, so the total matches the pages. toResults copies
 * each row map, keyed by lower-case column names, into a SearchProcessVariable with formatted
 * times and optional task and variable columns. convert reuses the same search by process ids and
 * puts the hits back into the caller's order.
 */
package com.talrarex.util;

import com.talrarex.struts.form.VariableListForm;
import com.valdador.pwfl.language.LanguageUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.RedefinableHeader;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * One hit of the classic process search (a process, or a task of it) and the helpers of that search.
 */
public class SearchProcessVariable {

	private String processKey;
	private String activityKey;
	private long fileId;
	private boolean bCanUserExecute;
	private String processName;
	private String processDescription;
	private String processInitiator;
	private String processStartTime;
	private String processFinishTime;
	private String processType;
	private String processState;
	private long realizationPercent;
	private String activityName;
	private String activityUser;
	private String activityState;
	private String activityStartTime;
	private String activityFinishTime;
	private String deadline;
	private String deadlineName;
	/**
	 * Insertion order is kept, so variable columns appear in the order of the variable form rows
	 * that toResults walks.
	 */
	private Map<String, String> variables = new LinkedHashMap<>();

	/**
	 * The process definitions of the newest version of every loaded package, sorted by name.
	 */
	public static ArrayList<ProcesType> SearchProcessesTypes(HttpServletRequest request) {
		XpdlPackageManager packageManager = XpdlPackageManager.getInstance();
		ArrayList<ProcesType> types = new ArrayList<>();
		for (WorkflowProcess process : packageManager.getAllWorkflowProcesses()) {
			// The shown name comes from LanguageUtils using the definition name and id; the raw
			// XPDL name is kept as the description.
			ProcesType type = new ProcesType(LanguageUtils.getProcessName(process.getName(), process.getId()),
					process.getId());
			type.setSPackageId(packageManager.getPackageIdByProcessDefinitionId(process.getId()));
			type.setSDescription(process.getName());
			type.setSAccessLevel(process.getAccessLevel());
			RedefinableHeader header = process.getRedefinableHeader();
			// Without a redefinable header, author and version stay null.
			if (header != null) {
				type.setSAuthor(header.getAuthor());
				type.setSVersion(header.getVersion());
			}
			types.add(type);
		}
		// The sort ignores case and puts null names last, so "beta", null, "Alpha" become "Alpha",
		// "beta", null.
		types.sort(Comparator.comparing(ProcesType::getSProcTypeName,
				Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
		return types;
	}

	public static int getSizeSearchProcessesByQuerry(String procType, String procName, String procDescr,
			String procInitiator, String procStatus, String procStart, String procFinish, String procStart2,
			String procFinish2) {
		// Same criteria and no variable form, exactly as SearchProcessesByQuerry builds them, so
		// this count equals the total behind its pages.
		return processSearch(procType, procName, procDescr, procInitiator, procStatus, procStart, procFinish,
				procStart2, procFinish2).count();
	}

	/**
	 * The classic process search; pageSize 0 returns every hit. sortOrderType 1 sorts descending.
	 */
	public static ArrayList<SearchProcessVariable> SearchProcessesByQuerry(HttpServletRequest request,
			String procType, String procName, String procDescr, String procInitiator, String procStatus,
			String procStart, String procFinish, String procStart2, String procFinish2, int pageSize, int offset,
			int sortOrderType, String sortColumnName) {
		ClassicSearch search = processSearch(procType, procName, procDescr, procInitiator, procStatus, procStart,
				procFinish, procStart2, procFinish2);
		// No variable form is passed, so these hits carry no variable columns.
		return toResults(search.rows(pageSize, offset, sortOrderType, sortColumnName), null);
	}

	public static int getSizeSearchProcessVariablesByQuerry(HttpServletRequest request,
			VariableListForm[] variableListForm, String procName, String procDescr, String procInitiator,
			String procStatus, String dateStart, String dateFinish, String dateStart2, String dateFinish2) {
		// procType is null here as in SearchProcessVariablesByQuerry, so the two build the same
		// search.
		return processSearch(null, procName, procDescr, procInitiator, procStatus, dateStart, dateFinish, dateStart2,
				dateFinish2, variableListForm).count();
	}

	/**
	 * The processes of the definition in row 0 of the variable form whose variables match the other rows.
	 */
	public static ArrayList<SearchProcessVariable> SearchProcessVariablesByQuerry(HttpServletRequest request,
			VariableListForm[] variableListForm, String procName, String procDescr, String procInitiator,
			String procStatus, String dateStart, String dateFinish, String dateStart2, String dateFinish2,
			int pageSize, int offset, int sortOrderType, String sortColumnName) {
		ClassicSearch search = processSearch(null, procName, procDescr, procInitiator, procStatus, dateStart,
				dateFinish, dateStart2, dateFinish2, variableListForm);
		// Passing the form lets toResults add one value per named form row after row 0.
		return toResults(search.rows(pageSize, offset, sortOrderType, sortColumnName), variableListForm);
	}

	public static int getSizeSearchTaskVariablesByQuerry(HttpServletRequest request,
			VariableListForm[] variableListForm, String procName, String procDescr, String procInitiator,
			String procStatus, String dateStart, String dateFinish, String dateStart2, String dateFinish2,
			String taskName, String taskStatus, String taskUser, String taskStart, String taskFinish,
			String taskStart2, String taskFinish2, String taskDeadline, String useTaskValues, String useProcessValues,
			String onlyActiveTask, String onlyLoggedUserTask, String taskDeadlineName) {
		// The arguments must stay in step with the taskSearch call in SearchTaskVariablesByQuerry,
		// or the count and the pages disagree.
		return taskSearch(request, variableListForm, procName, procDescr, procInitiator, procStatus, dateStart,
				dateFinish, dateStart2, dateFinish2, taskName, taskStatus, taskUser, taskStart, taskFinish, taskStart2,
				taskFinish2, taskDeadline, useTaskValues, useProcessValues, onlyActiveTask, onlyLoggedUserTask,
				taskDeadlineName).count();
	}

	/**
	 * The tasks of processes of the definition in row 0 of the variable form; the process and task criteria
	 * count only when useProcessValues and useTaskValues are on.
	 */
	public static ArrayList<SearchProcessVariable> SearchTaskVariablesByQuerry(HttpServletRequest request,
			VariableListForm[] variableListForm, String procName, String procDescr, String procInitiator,
			String procStatus, String dateStart, String dateFinish, String dateStart2, String dateFinish2,
			String taskName, String taskStatus, String taskUser, String taskStart, String taskFinish,
			String taskStart2, String taskFinish2, String taskDeadline, String useTaskValues, String useProcessValues,
			String onlyActiveTask, String onlyLoggedUserTask, String taskDeadlineName, int pageSize, int offset,
			int sortOrderType, String sortColumnName) {
		ClassicSearch search = taskSearch(request, variableListForm, procName, procDescr, procInitiator, procStatus,
				dateStart, dateFinish, dateStart2, dateFinish2, taskName, taskStatus, taskUser, taskStart, taskFinish,
				taskStart2, taskFinish2, taskDeadline, useTaskValues, useProcessValues, onlyActiveTask,
				onlyLoggedUserTask, taskDeadlineName);
		return toResults(search.rows(pageSize, offset, sortOrderType, sortColumnName), variableListForm);
	}

	/**
	 * The search rows of the engine's processes, in their order.
	 */
	public static SearchProcessVariable[] convert(WfProcess[] processes) throws BaseException {
		// Null or empty input returns an empty array without building a search.
		if (processes == null || processes.length == 0) {
			return new SearchProcessVariable[0];
		}
		List<String> keys = new ArrayList<>();
		for (WfProcess process : processes) {
			keys.add(process.key());
		}
		ClassicSearch search = new ClassicSearch();
		// Only the process ids are set; every other criterion keeps its ClassicSearch default.
		search.ids = keys;
		Map<String, SearchProcessVariable> byKey = new LinkedHashMap<>();
		// pageSize 0 asks for every hit, and sort order 0 with no column leaves the order to
		// ClassicSearch, which is why the caller's order is restored below.
		for (SearchProcessVariable result : toResults(search.rows(0, 0, 0, null), null)) {
			// A repeated key in the rows keeps the last row for that key.
			byKey.put(result.getProcessKey(), result);
		}
		List<SearchProcessVariable> results = new ArrayList<>();
		// Walking the caller's keys restores the order of the processes array; keys without a row
		// are dropped, and a key given twice yields the same hit twice.
		for (String key : keys) {
			if (byKey.containsKey(key)) {
				results.add(byKey.get(key));
			}
		}
		return results.toArray(new SearchProcessVariable[0]);
	}

	private static ClassicSearch processSearch(String procType, String procName, String procDescr,
			String procInitiator, String procStatus, String procStart, String procFinish, String procStart2,
			String procFinish2) {
		return processSearch(procType, procName, procDescr, procInitiator, procStatus, procStart, procFinish,
				procStart2, procFinish2, null);
	}

	private static ClassicSearch processSearch(String procType, String procName, String procDescr,
			String procInitiator, String procStatus, String procStart, String procFinish, String procStart2,
			String procFinish2, VariableListForm[] variableListForm) {
		ClassicSearch search = new ClassicSearch();
		search.procType = procType;
		search.procName = procName;
		search.procDescr = procDescr;
		search.procInitiator = procInitiator;
		search.procStatus = procStatus;
		search.procStart = procStart;
		search.procFinish = procFinish;
		search.procStart2 = procStart2;
		search.procFinish2 = procFinish2;
		search.variables = variableListForm;
		return search;
	}

	private static ClassicSearch taskSearch(HttpServletRequest request, VariableListForm[] variableListForm,
			String procName, String procDescr, String procInitiator, String procStatus, String dateStart,
			String dateFinish, String dateStart2, String dateFinish2, String taskName, String taskStatus,
			String taskUser, String taskStart, String taskFinish, String taskStart2, String taskFinish2,
			String taskDeadline, String useTaskValues, String useProcessValues, String onlyActiveTask,
			String onlyLoggedUserTask, String taskDeadlineName) {
		// Without useProcessValues every process criterion is null, but the variable form is still
		// passed, so its rows still take part in the search.
		ClassicSearch search = ClassicSearch.isOn(useProcessValues)
				? processSearch(null, procName, procDescr, procInitiator, procStatus, dateStart, dateFinish,
						dateStart2, dateFinish2, variableListForm)
				: processSearch(null, null, null, null, null, null, null, null, null, variableListForm);
		search.tasks = true;
		search.userName = userName(request);
		// Task criteria stay null unless useTaskValues is on, while the two only-flags below apply
		// either way.
		if (ClassicSearch.isOn(useTaskValues)) {
			search.taskName = taskName;
			search.taskStatus = taskStatus;
			search.taskUser = taskUser;
			search.taskStart = taskStart;
			search.taskFinish = taskFinish;
			search.taskStart2 = taskStart2;
			search.taskFinish2 = taskFinish2;
			search.taskDeadline = taskDeadline;
			search.taskDeadlineName = taskDeadlineName;
		}
		search.onlyActiveTasks = ClassicSearch.isOn(onlyActiveTask);
		// The only-my-tasks filter needs a user name; with no session user it is turned off
		// instead of being applied with null.
		search.onlyUserTasks = ClassicSearch.isOn(onlyLoggedUserTask) && search.userName != null;
		return search;
	}

	static String userName(HttpServletRequest request) {
		// getSession(false) reads an existing session only and never creates one; a null request
		// or missing session gives a null user name.
		HttpSession session = request == null ? null : request.getSession(false);
		return session == null ? null : (String) session.getAttribute("username");
	}

	private static ArrayList<SearchProcessVariable> toResults(List<Map<String, Object>> rows,
			VariableListForm[] variableListForm) {
		ArrayList<SearchProcessVariable> results = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			SearchProcessVariable result = new SearchProcessVariable();
			result.setProcessKey((String) row.get("procid"));
			result.setProcessType((String) row.get("procdefid"));
			result.setProcessName((String) row.get("procname"));
			result.setProcessDescription((String) row.get("procdescription"));
			result.setProcessInitiator((String) row.get("procinitiator"));
			result.setProcessState((String) row.get("procstate"));
			// A process without a start time shows its creation time, e.g. procstarted null and
			// proccreated set gives the creation time.
			Object started = row.get("procstarted") != null ? row.get("procstarted") : row.get("proccreated");
			result.setProcessStartTime(ClassicSearch.formatTime(started));
			result.setProcessFinishTime(ClassicSearch.formatTime(row.get("proclaststatetime")));
			Object percent = row.get("realizationpercent");
			// A missing or non-numeric percentage becomes 0.
			result.setRealizationPercent(percent instanceof Number ? ((Number) percent).longValue() : 0L);
			// Task columns exist only in task-search rows; process hits leave the activity fields
			// null and bCanUserExecute false.
			if (row.containsKey("activityid")) {
				result.setActivityKey((String) row.get("activityid"));
				result.setActivityName((String) row.get("activityname"));
				result.setActivityUser((String) row.get("activityuser"));
				result.setActivityState((String) row.get("activitystate"));
				result.setActivityStartTime(ClassicSearch.formatTime(row.get("activityactivated")));
				result.setActivityFinishTime(ClassicSearch.formatTime(row.get("activitylaststatetime")));
				result.setDeadline(ClassicSearch.formatTime(row.get("deadline")));
				result.setDeadlineName((String) row.get("deadlinename"));
				Object canExecute = row.get("canexecute");
				// Only a numeric 1 counts as executable; 0, null or a non-number gives false.
				result.setBCanUserExecute(canExecute instanceof Number && ((Number) canExecute).intValue() == 1);
			}
			if (variableListForm != null) {
				// Row 0 is skipped, and the loop stops at the first null row, so rows after a gap
				// get no column.
				for (int i = 1; i < variableListForm.length && variableListForm[i] != null; i++) {
					String name = variableListForm[i].getVarName();
					if (name != null) {
						// A name that occurs in two form rows keeps the value put last.
						result.getVariables().put(name, ClassicSearch.variableValue(row, name));
					}
				}
			}
			results.add(result);
		}
		return results;
	}

	/**
	 * A duration in milliseconds as "[d days ]hh:mm:ss".
	 */
	public static String convertTimeToString(long time) {
		// Negative durations count as 0 and leftover milliseconds are dropped, e.g. 90061000 gives
		// 90061 s, 1 day and 3661 s, so "1d 01:01:01", while 59999 gives "00:00:59".
		long seconds = Math.max(time, 0) / 1000;
		long days = seconds / 86400;
		seconds %= 86400;
		String clock = String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
		return days > 0 ? days + "d " + clock : clock;
	}

	public String getProcessKey() {
		return processKey;
	}

	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	public String getActivityKey() {
		return activityKey;
	}

	public void setActivityKey(String activityKey) {
		this.activityKey = activityKey;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public boolean isBCanUserExecute() {
		return bCanUserExecute;
	}

	public void setBCanUserExecute(boolean bCanUserExecute) {
		this.bCanUserExecute = bCanUserExecute;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getProcessDescription() {
		return processDescription;
	}

	public void setProcessDescription(String processDescription) {
		this.processDescription = processDescription;
	}

	public String getProcessInitiator() {
		return processInitiator;
	}

	public void setProcessInitiator(String processInitiator) {
		this.processInitiator = processInitiator;
	}

	public String getProcessStartTime() {
		return processStartTime;
	}

	public void setProcessStartTime(String processStartTime) {
		this.processStartTime = processStartTime;
	}

	public String getProcessFinishTime() {
		return processFinishTime;
	}

	public void setProcessFinishTime(String processFinishTime) {
		this.processFinishTime = processFinishTime;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public String getProcessState() {
		return processState;
	}

	public void setProcessState(String processState) {
		this.processState = processState;
	}

	public long getRealizationPercent() {
		return realizationPercent;
	}

	public void setRealizationPercent(long realizationPercent) {
		this.realizationPercent = realizationPercent;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getActivityUser() {
		return activityUser;
	}

	public void setActivityUser(String activityUser) {
		this.activityUser = activityUser;
	}

	public String getActivityState() {
		return activityState;
	}

	public void setActivityState(String activityState) {
		this.activityState = activityState;
	}

	public String getActivityStartTime() {
		return activityStartTime;
	}

	public void setActivityStartTime(String activityStartTime) {
		this.activityStartTime = activityStartTime;
	}

	public String getActivityFinishTime() {
		return activityFinishTime;
	}

	public void setActivityFinishTime(String activityFinishTime) {
		this.activityFinishTime = activityFinishTime;
	}

	public String getDeadline() {
		return deadline;
	}

	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

	public String getDeadlineName() {
		return deadlineName;
	}

	public void setDeadlineName(String deadlineName) {
		this.deadlineName = deadlineName;
	}

	/** The shown process variables of the hit, by variable id. */
	public Map<String, String> getVariables() {
		// The map itself is returned, and toResults fills the variable columns through it.
		return variables;
	}
}
