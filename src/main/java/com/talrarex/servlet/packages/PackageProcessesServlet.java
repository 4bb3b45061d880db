/*
 * Lets the package administration screen list, update, delete and poll the processes created from
 * one version of a workflow package. GET returns a page of process rows, each with a key from
 * ShaKey, as {"results":total,"processes":[...]}. POST first builds a map from process definition
 * id to process ids, taken from an explicit "processes" list or from the "filter" conditions. It
 * then updates them to the newest or a given version through a background MemoryTask, or deletes
 * them with audit entries. Because an update waits at most 25 seconds, a "check" action lets the
 * client poll the same task by its key.
 */
package com.talrarex.servlet.packages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.servlet.packages.filter.Filter;
import com.talrarex.servlet.packages.filter.ListFilter;
import com.talrarex.servlet.packages.filter.SimpleFilter;
import com.talrarex.system.scheduler.tasks.internal.PackageTasks;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.talrarex.util.scheduledTasks.MemoryTask;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.xpdl.XpdlDifferences;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.NotConnected;

/**
 * Servlet do zarządzania procesami w pakietach
 * 
 */
public class PackageProcessesServlet extends HttpServlet {

	
	private static Logger log = Logger.getLogger(PackageProcessesServlet.class);

	private static final long serialVersionUID = 1L;
	
	/**
	 * Bean resolved once when the servlet is created; it supplies the per-process key attached to
	 * each GET row.
	 */
	private ShaKey key = SpringContext.getBean(ShaKey.class);
	
	/**
	 * Shared mapper used only to serialize the reply maps of update tasks.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper();
	
	/**
	 * Obsługa GET'a - pobiera procesy utworzone dla wskazanej wersji pakietu
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		String packageId = request.getParameter("packageId");
		String packageVersion = request.getParameter("packageVersion");
		String start = request.getParameter("start");
		String limit = request.getParameter("limit");
		String sortDir = request.getParameter("dir");
		String sortColumn = request.getParameter("sort");
		// Wraps the sort column as a quoted SQL identifier: it is lowercased and inner quotes are
		// doubled, so Name becomes "name" and a"b becomes "a""b".
		if (sortColumn != null)  sortColumn = "\"" + sortColumn.toLowerCase().replace("\"", "\"\"") + "\"";
		String rawFilters = request.getParameter("filter");
		List<Filter> filters = getFilters(rawFilters);
		
		
		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackage(packageId, packageVersion);
		// An unknown package or version gives 400 with an empty body.
		if (pack == null) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		List<Map<String, Object>> processes = null;
		Long count;
		// Paging applies only when both start and limit are present; then the total comes from a
		// separate count query, otherwise it is the size of the full list.
		if (start != null && limit != null) {
			processes = DBManagement.getCreatedProcessesForPackage(pack, Integer.valueOf(start), Integer.valueOf(limit), sortDir, sortColumn, filters);
			count = DBManagement.getCreatedProcessesForPackageCount(pack, filters);
		}
		else {
			processes = DBManagement.getCreatedProcessesForPackage(pack, null,null, sortDir, sortColumn, filters);
			count = Long.valueOf(processes.size());
		}
		
		
		List<ProcessInfo> procInfos = new ArrayList<ProcessInfo>();
		for (Map<String,Object> row : processes) {
			String id = (String)row.get("id");
			String procDefId = (String)row.get("processdefinitionid");
			String name = (String)row.get("name");
			String state = (String)row.get("state");
			// The stored state value is replaced by the name LanguageUtils returns for it.
			state = LanguageUtils.changeStateName(state, true);
			String description = (String)row.get("description");
			// Each row must carry created, started and laststatetime as Long epoch milliseconds.
			Date created = new Date((Long)row.get("created"));
			Date started = new Date((Long)row.get("started"));
			Date laststatetime = new Date((Long)row.get("laststatetime"));
			
			ProcessInfo info = new ProcessInfo(id, procDefId, name, description, state, created, started, laststatetime);
			
			try {
			
				// A failure to compute the key is only logged, and the row is still returned
				// without a key.
				info.setKey(key.get(id));
				
			}catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			procInfos.add(info);
		}
		
		
		Gson gson = GsonFactory.getGson();
		Type collectionType = new TypeToken<List<ProcessInfo>>(){}.getType();;
		String procInfoJson = gson.toJson(procInfos, collectionType);
		
		// "results" holds the total matching count, not the size of the returned page.
		String returnJson = "{\"results\":" + count +",\"processes\":"+procInfoJson+"}";
		
		response.getWriter().write(returnJson);
		
	}
	
	/**
	 * Parses the "filter" parameter, a JSON array of objects with field, type and value; type
	 * "list" needs an array value and gives a ListFilter, and any other type gives a SimpleFilter.
	 * A missing parameter parses to null and yields an empty list, so for example
	 * [{"field":"state","type":"list","value":["a","b"]}] gives one ListFilter with two values.
	 */
	private List<Filter> getFilters(String rawFilters){
		Gson gson = GsonFactory.getGson();
		List<Filter> result = new ArrayList<Filter>();
		
		JsonElement jsonFilters = gson.fromJson(rawFilters, JsonElement.class);
		
		if (jsonFilters != null) {
			JsonArray filterItems = jsonFilters.getAsJsonArray();
			
			for (JsonElement element : filterItems) {
				JsonObject obj = element.getAsJsonObject();
				
				String field = obj.get("field").getAsString();
				String type = obj.get("type").getAsString();
				
				if ("list".equals(type)) {
					List<String> values = new ArrayList<String>();
					JsonArray jsonArray = obj.get("value").getAsJsonArray();
					for (JsonElement el : jsonArray) {
						values.add(el.getAsString());
					}
					
					result.add(new ListFilter(field, values));
				}
				else {
					String value = obj.get("value").getAsString();
					
					result.add(new SimpleFilter(field, value));
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Obsługa POST'a:
	 * actionType == newest -> aktualizuje procesy podane w parametrze processes do ostatniej wersji w pakiecie 
	 * actionType == version -> aktualizuje procesy podane w parametrze processes do wersji podanej w parametrze version
	 * 
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		I18N oMessage = new I18N(request);	
		XpdlDifferences diff = new XpdlDifferences(oMessage);
		
		String action = request.getParameter("actionType");
		
		// Every POST needs actionType; without it the reply is 400.
		if (action == null) {
			log.debug("Brak parametru actionType!!!");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		Map<String, List<String>> processesMap = null;
		
		String packageId = request.getParameter("packageId");
		String packageVersion = request.getParameter("packageVersion");
		String processListJson = request.getParameter("processes");
		String rawFilters = request.getParameter("filter");
		List<Filter> filters = getFilters(rawFilters);
		
		
		// An explicit process list takes precedence over filters; ids are grouped by process
		// definition, so ids a and b of P1 plus c of P2 become {P1:[a,b], P2:[c]}.
		if (processListJson != null) {
			Gson gson = GsonFactory.getGson();
			Type collectionType = new TypeToken<List<ProcessInfo>>(){}.getType();;
			
			List<ProcessInfo> processesToUpdate = gson.fromJson(processListJson, collectionType);
			
			
			processesMap = new HashMap<String, List<String>>();
			for (ProcessInfo proc : processesToUpdate) {
				List<String> ids = processesMap.get(proc.getProcDefId());
				if (ids == null) {
					ids = new ArrayList<String>();
					processesMap.put(proc.getProcDefId(), ids);
				}
				ids.add(proc.getId());
			}
			
		} else if (!filters.isEmpty()) {
			
			// With filters only, every matching process of the package version is loaded, without
			// paging or sorting.
			org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackage(packageId, packageVersion);
			if (pack == null) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			processesMap = new HashMap<String, List<String>>();
			
			List<Map<String, Object>> processes = DBManagement.getCreatedProcessesForPackage(pack, null,null, null, null, filters);
			
			
			for (Map<String, Object> process : processes){
				
				String processDefId = (String) process.get("processdefinitionid");
				String processId = (String) process.get("id");
				
				List<String> processIds =  processesMap.get(processDefId);
				if (processIds == null) {
					processIds = new ArrayList<String>();
					processesMap.put(processDefId, processIds);
				}
				
				processIds.add(processId);
				
			}
		}
		
		if (action.equalsIgnoreCase("newest")) {
			
			// The newest version is the package's internal version parsed as an int; when no
			// processes or filters were given the map stays null and the whole package version is
			// updated.
			int newestVersion = Integer.parseInt(XpdlPackageManager.getInstance().getPackage(packageId).getInternalVersion());
			boolean forceUpdate = Boolean.parseBoolean(request.getParameter("force"));
			
			// Unless force=true, any XPDL differences between the current and target versions stop
			// the update, and the HTML text is returned as a JSON string.
			if (!forceUpdate) {
				String errors = diff.getAllXpdlDifferencesHtml(packageId, packageVersion, Integer.toString(newestVersion));	
				if (!StringUtils.isEmpty(errors)) {
					response.getWriter().write(String.format("{\"success\":false, \"reason\":\"compatibility\",\"errors\":%s}", GsonFactory.getGson().toJson(errors)));
					return;
				}	
			}
			
 			response.getWriter().write(executeMemoryTask(processesMap, packageId, packageVersion, newestVersion));
			return;
		}
		else if (action.equalsIgnoreCase("version")) {
			// The target version must be given as an integer parameter.
			int version = Integer.parseInt(request.getParameter("version"));
			boolean forceUpdate = Boolean.parseBoolean(request.getParameter("force"));
			
			if (!forceUpdate) {
				String errors = diff.getAllXpdlDifferencesHtml(packageId, packageVersion, Integer.toString(version));	
				if (!StringUtils.isEmpty(errors)) {
					response.getWriter().write(String.format("{\"success\":false, \"reason\":\"compatibility\",\"errors\":%s}", GsonFactory.getGson().toJson(errors)));
					return;
				}	
			}
			
			response.getWriter().write(executeMemoryTask(processesMap, packageId, packageVersion, version));
			return;
		}
		else if (action.equalsIgnoreCase("remove")){
			// Deleting requires an explicit list or filters; a null map gives 400.
			if (processesMap == null){
				log.debug("Brak listy procesów do usunięcia.");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			List<AuditWrapper> audits = new ArrayList<>();
			List<String> allProcesses = processesMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
			int count = allProcesses.size();
			String userName = SessionUtils.getLoggedUserName();
			// An empty remote address is audited as ManualAuditBuilder.UNKNOWN.
			String ip =  org.apache.commons.lang.StringUtils.defaultIfEmpty(request.getRemoteAddr(), ManualAuditBuilder.UNKNOWN);
			log.debug("Usuwanie zaznaczonych procesów. Łącznie do usunięcia: " + count);
			Date started = new Date();
			
			try{
				// Per-process audit entries are built before deleteProcesses runs, but they are
				// logged only after deletion returns without an exception.
				processesMap.forEach((processDefinitionId, processIds) ->
						processIds.forEach( processId-> buildDeleteProcessAudit(audits, processId, processDefinitionId, request, userName, ip))
						);
				ServiceFactory.getProcessService().deleteProcesses(allProcesses);
				
				// The summary audit carries the total count and is followed by one entry per
				// process; with no ids nothing is audited, yet the reply reports total 0.
				if (!audits.isEmpty()){
					Map<String, Object> params = new HashMap<>();
					params.put("amount", count);
					params.put("operation_source", "administracja_pakiety");
					ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_PROCESSES).success(true).started(started)
					.username(userName).ipAddress(ip).params(params).build().log();
					audits.forEach( audit -> audit.log());
					
				}
				response.getWriter().write("{success:true, total:" + count + " }");
			
			}catch (Exception e) {
				// On failure only a summary audit with success false is logged, and the
				// per-process entries gathered so far are dropped.
				log.error("Nieoczekiwany błąd w trakcie usuwanie procesów dla pakietu:" + packageId + " wersja:" + packageVersion, e);
				Map<String, Object> params = new HashMap<>();
				params.put("amount", count);
				params.put("operation_source", "administracja_pakiety");
				ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_PROCESSES).success(false).started(started)
				.username(userName).ipAddress(ip).params(params).build().log();
				response.getWriter().write("{success:false}");
			}
			return;			
		}
		else if (action.equalsIgnoreCase("check")) {
			String key = request.getParameter("task");
			// Without a "task" parameter the key is rebuilt from packageId and packageVersion,
			// which matches the key the update used.
			if (StringUtils.isBlank(key)) {
				key = concatKey(packageId, packageVersion);
			}
			boolean success = false;
			AbstractTask task = ScheduledTasksManager.getInstance().getExecutor().getTask(key);
			// A missing task is reported as success, since a finished task may already have left
			// the executor.
			if (task == null) {
				//mogło już być wykonane. 
				response.getWriter().write("{\"success\":true}");
			}
			else {
				// Blocks the request for up to 25 seconds; a timeout returns the key so the client
				// can poll again.
				if (task.awaitCompletion(25, TimeUnit.SECONDS)) {
					success = task.getStatus().isSuccess();
					
					response.getWriter().write("{\"success\":" + success + "}");
				}
				else {
					response.getWriter().write("{\"success\":false, \"reason\":\"timeout\", \"key\":\"" + key + "\"}");
				}
			}
			return;
		}
		
		log.debug("Nieznana akcja: " + action);
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		
	}
	
	private String concatKey(String packageId, String packageVersion) {
		// For package "P" version "3" the key is "--update--P-VER-3"; the update and the check use
		// the same key.
		return "--update--" + packageId + "-VER-" + packageVersion;
	}
	
	/**
	 * Runs updateProcessesToVersion on PackageTasks for the grouped ids, or
	 * updateAllProcessesToVersion for the whole package version when the map is null. It then
	 * waits up to 25 seconds; a completed task yields its success flag plus failureIds when the
	 * result is a list, and a timeout yields success false, reason "timeout" and the key.
	 */
	private String executeMemoryTask(Map<String, List<String>> processes, String packageId, String packageVer, int targetVersion) {
		boolean success = false;
		String key = concatKey(packageId, packageVer);
		MemoryTask memoryTask = null;
		if (processes != null) {
			memoryTask = new MemoryTask(key, PackageTasks.class, "updateProcessesToVersion", 
					new Class[] {Map.class, int.class}, new Object[] {processes, targetVersion});
		}
		else {
			memoryTask = new MemoryTask(key, PackageTasks.class, "updateAllProcessesToVersion", 
					new Class[] {String.class, String.class, int.class}, new Object[] {packageId, packageVer, targetVersion});
		}
		ScheduledTasksManager.getInstance().getExecutor().executeTask(memoryTask);
		
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (memoryTask.awaitCompletion(25, TimeUnit.SECONDS)) {
			success = memoryTask.getStatus().isSuccess();
			Object result = memoryTask.getStatus().getResult();
			
			parameters.put("success", success);
			String json = getAsJson(parameters);
			if (result instanceof List<?>){
				List<String> processFailureIds = (List<String>) result;
				
				parameters.put("failureIds", processFailureIds);
				// The JSON is rebuilt so that it includes the failed process ids.
				json = getAsJson(parameters);
			}
			
			return json;
		}
		else {
			parameters.put("success", false);
			parameters.put("reason", "timeout");
			parameters.put("key", key);
			return getAsJson(parameters);
		}
	}
	
	/**
	 * A serialization failure is rethrown unchecked instead of being declared.
	 */
	@SneakyThrows
	private String getAsJson(Map<String, Object> jsonAsMap){
		return objectMapper.writeValueAsString(jsonAsMap);
	}
	
	/**
	 * Fills one deleted process's audit parameters: its id, the package id owning its definition,
	 * its display name from LanguageUtils, the operation source and is_group_operation set to
	 * "Tak".
	 */
	@SneakyThrows
	private void buildDeleteProcessAuditParams(Map<String, Object> params, String processId, String processDefinitionId, HttpServletRequest request) throws BaseException, NotConnected
	{
		WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(processId);
		String processName = wfProcess.name();
		I18Nxpdl	xpdl = new I18Nxpdl(request);
		String sRealProcessName = LanguageUtils.getProcessName(xpdl, processName, processDefinitionId);
		String  packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);
		
		params.put("processId" , processId);
		params.put("package_name", packageId);
		params.put("process_name", sRealProcessName);
		params.put("operation_source", "administracja_pakiety");
		params.put("is_group_operation", "Tak");
	}
	
	/**
	 * Builds one successful deletion audit entry per process; when reading process details fails
	 * with BaseException or NotConnected, the error is logged and the entry is still added with
	 * whatever parameters were set.
	 */
	private void buildDeleteProcessAudit(List<AuditWrapper> audits, String processId, String processDefinitionId, HttpServletRequest request, String userName, String ip){
		Map<String, Object> params = new HashMap<>();
		try {
			buildDeleteProcessAuditParams(params, processId, processDefinitionId, request);
		} catch (BaseException e) {
			log.error("Błąd podczas pobierania informacji o procesie: " + processId + "  " + e.getLocalizedMessage());
		} catch (NotConnected e) {
			log.error("Brak połączenia " + e.getMessage());
		}
		
		
		AuditWrapper audit = ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_PROCESS).success(true).started(new Date())
					.username(userName).ipAddress(ip).params(params).build();
		audits.add(audit);
		
		
	}

}
