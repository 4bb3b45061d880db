/*
 * Serves the stored-task admin endpoints under "scheduledtasks": a paged, sorted search, switching
 * a task on or off, and actions on a task by id. Each endpoint returns 403 on a SLAVE server and
 * then asserts full administration rights. Switching status and running actions both go through
 * the ScheduledTasksManager singleton, which holds the scheduler and the executor. Stored records
 * are read through the static DAO classes and deleted through the service.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.AbstractPeriodicTask;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.talrarex.util.scheduledTasks.exception.TaskNotExecutingException;
import com.valdador.pwfl.administration.scheduledtask.service.PeriodicTaskResolver;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ScheduledTaskDto;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ScheduledTaskSearchDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.Order;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("scheduledtasks")
public class ScheduledTaskController {
	
	private static final Logger log = LoggerFactory.getLogger(ScheduledTaskController.class);
	
	@Autowired
	private ScheduledTaskDtoHelper scheduledTaskDtoHelper;
	@Autowired
	private ScheduledTaskService scheduledTaskService;
	@Autowired
	private AuthorizationHelper authorizationHelper;
	@Autowired
	private PeriodicTaskResolver periodicTaskResolver;
	@Autowired
	private TomcatService tomcatService;
	
	@RequestMapping(method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<CountedResult<ScheduledTaskDto>> getScheduledTasks(ScheduledTaskSearchDto searchDto) {
		if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
  			return new ResponseEntity<>(HttpStatus.FORBIDDEN);
		}
		
		try {
			authorizationHelper.assertFullAdministrationRights(() -> {});	
			log.info("Pobieranie wszystkich zadań z kategorii id: " + searchDto.getCategory());
			
			// The sort comes from getOrder, which turns the request's property and direction into
			// a Hibernate Order.
			Order order = getOrder(searchDto.getPropertyName(), searchDto.getDirection());
			List<ScheduledTasksTable> tasks;
			Long total;
			
			// The category "all", in any letter case, searches every task. Any other value goes to
			// the category DAO as a numeric id, or as null when blank. A non-numeric value throws
			// NumberFormatException and yields 500.
			if("all".equalsIgnoreCase(searchDto.getCategory())) {
				tasks = ScheduledTasksTableDAO.getWithParameters(searchDto.getQuery(), searchDto.getActive(), searchDto.getProcessing(), order, searchDto.getStart(), searchDto.getLimit());
				total = ScheduledTasksTableDAO.countTask(searchDto.getQuery(), searchDto.getActive(), searchDto.getProcessing());
			} else {
				Long categoryId = StringUtils.isNotBlank(searchDto.getCategory()) ? Long.valueOf(searchDto.getCategory()) : null;
				tasks = ScheduledTaskCategoryDAO.getTasksWithParameters(categoryId, searchDto.getQuery(), searchDto.getActive(), searchDto.getProcessing(), order, searchDto.getStart(), searchDto.getLimit());
				total = ScheduledTaskCategoryDAO.countTaskWithParametr(categoryId, searchDto.getQuery(), searchDto.getActive(), searchDto.getProcessing());
			}
			
			List<ScheduledTaskDto> result = tasks.stream()
				.map(scheduledTaskDtoHelper::entityToDto)
				.collect(Collectors.toList());
			
			// total comes from a separate count query with the same filters but no paging, so it
			// can exceed the number of rows returned.
			CountedResult<ScheduledTaskDto> resultDto = new CountedResult<ScheduledTaskDto>(total, result);
			
			log.info("Znalezionych zadań: " + resultDto.getTotal());
			return new ResponseEntity<>(resultDto, HttpStatus.OK);
			
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "active", method = RequestMethod.PUT)
	public @ResponseBody ResponseEntity<Map<String, Object>> changeActiveStatus(@RequestBody ChangeActiveStatusDto changeActiveDto) {
		if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
  			return new ResponseEntity<>(HttpStatus.FORBIDDEN);
		}
		
		long id = changeActiveDto.getId();
		boolean active = changeActiveDto.isActive();
		
		try {
			authorizationHelper.assertFullAdministrationRights(() -> {});
			// Loading the task, changing its flag and updating the scheduler all happen in one
			// Hibernate transaction. Activating builds a periodic task through the resolver and
			// schedules it. Deactivating removes the task from the scheduler by id.
			TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
				ScheduledTasksTable task = ScheduledTasksTableDAO.get(session, id);
				task.setIs_active(active);
				if (task.getIs_active()) {
					AbstractPeriodicTask<? extends AbstractTask> periodicTask = periodicTaskResolver.getInstance(task);
					ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTask);
				} else {
					ScheduledTasksManager.getInstance().getScheduler().delete(id);
				}
			});
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
			return new ResponseEntity<>(ImmutableMap.of("success", false), HttpStatus.INTERNAL_SERVER_ERROR);
		}
		
		return new ResponseEntity<>(ImmutableMap.of("success", true), HttpStatus.OK);
	}

	@RequestMapping(value = "invoke", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Map<String, Object>> invokeScheduledTaskAction(@RequestParam String action, @RequestParam Long id) {
		if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
  			return new ResponseEntity<>(HttpStatus.FORBIDDEN);
		}
		
		Map<String, Object> result = new HashMap<>();
		
		try {
			authorizationHelper.assertFullAdministrationRights(() -> {});
			
			// Each action reports its outcome in "success". An unknown action logs a warning and
			// returns 400 with no body.
			switch(action) {
			
				case "cancel": {
					boolean success = ScheduledTasksManager.getInstance().getExecutor().cancelTask(id);
					result.put("success", success);
					break;
				}
				case "execute": {
					// This waits up to 5 seconds for the execution to start. Progress is added
					// only when that succeeds.
					boolean success = ScheduledTasksManager.getInstance().getExecutor().executeTask(id, 5, TimeUnit.SECONDS);
					if (success) {
						Double progress = ScheduledTasksManager.getInstance().getExecutor().getTaskProgress(id);
						result.put("progress", progress);
					}
					result.put("success", success);
					break;
				}
				case "remove": {
					// A running task is never deleted. The caller gets success=false and can
					// cancel the task first.
					boolean running = ScheduledTasksManager.getInstance().getExecutor().isTaskRunning(id);
					if (!running) {
						scheduledTaskService.deleteScheduledTask(id);
						result.put("success", true);

					} else {
						result.put("success", false);
					}	
					break;
				}
				case "awaitcompletion": {
					// This blocks the request for up to 28 seconds while waiting for the task to
					// finish.
					boolean success = ScheduledTasksManager.getInstance().getExecutor().awaitCompletion(id, 28, TimeUnit.SECONDS);
					result.put("success", success);
					break;
				}
				default:
					log.warn("Nieznana akcja: " + action);
					return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
			}
			
			return new ResponseEntity<>(result, HttpStatus.OK);
			
		} catch(TaskNotExecutingException e) {
			log.info("Zadanie nie jest aktualnie wykonywane.");
			result.put("success", false);
			return new ResponseEntity<>(result, HttpStatus.OK);
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	@Setter
	public static class ChangeActiveStatusDto {
		private long id;
		private boolean active;
		
		public long getId() {
			return id;
		}
		
		public boolean isActive() {
			return active;
		}
		
		public ChangeActiveStatusDto() {}
		
		@ConstructorProperties({"id", "active"})
		public ChangeActiveStatusDto(final long id, final boolean active) {
			this.id = id;
			this.active = active;
		}
	}
	
	/**
	 * A blank propertyName sorts by "name". Three camelCase names are mapped to column names, and
	 * any other value is passed through unchanged. Only the exact string "DESC" sorts descending,
	 * so null or "desc" sort ascending. For example, ("lastRun", "desc") gives ascending order on
	 * last_run.
	 */
	private Order getOrder(String propertyName, String direction) {
		String field = StringUtils.isBlank(propertyName) ? "name" : propertyName;
		
		// Map property names to column names.
		switch(field) {
			case "lastRun": 
				field = "last_run";
				break;
			case "className":
				field = "class_name";
				break;
			case "methodName":
				field = "method_name";
				break;
		}
		
		if(Objects.equals(direction, "DESC")) {
			return Order.desc(field);
		} else {
			return Order.asc(field);
		}
	}
}
