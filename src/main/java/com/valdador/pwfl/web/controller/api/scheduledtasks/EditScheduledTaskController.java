/*
 * Handles a POST that edits a stored scheduled task and reschedules it. The request is refused on
 * a slave server. Otherwise admin rights are asserted, the task is loaded with its parameters, and
 * the JSON parameter list is parsed and checked against the task's method. The entity fields and
 * parameters are then overwritten from the form. The task is saved through the DAO and is either
 * registered with the scheduler when active or removed from it when not. Every failure after the
 * mode check is logged and reported as a 200 response with success false.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MINUTES;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.AbstractPeriodicTask;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterFinder;
import com.valdador.pwfl.administration.scheduledtask.service.PeriodicTaskResolver;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskEntityMethodValidator;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodFinder;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterInfo;
import com.valdador.pwfl.web.controller.api.scheduledtasks.exception.ScheduledTaskNotAvailableException;
import com.valdador.pwfl.web.controller.api.scheduledtasks.method.ScheduledTaskReceivedParametersValidator;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("scheduledtasks")
public class EditScheduledTaskController {
    private static final Logger log = LoggerFactory.getLogger(EditScheduledTaskController.class);
    
    @Autowired
    private ScheduledTaskHelper scheduledTaskHelper;
    @Autowired
    private ScheduledTaskParameterFinder scheduledTaskParameterFinder;
    @Autowired
    private ScheduledTaskMethodFinder scheduledTaskMethodFinder;
    @Autowired
    private ScheduledTaskParameterBuilder scheduledTaskParameterBuilder;
    @Autowired
    private ScheduledTaskEntityMethodValidator scheduledTaskEntityMethodValidator;
    @Autowired
    private ScheduledTaskReceivedParametersValidator scheduledTaskReceivedParametersValidator;
    @Autowired
	private PeriodicTaskResolver periodicTaskResolver;
    @Autowired
    private AuthorizationHelper authorizationHelper;
    @Autowired
    private TomcatService tomcatService;

    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The anonymous TypeReference subclass keeps the LinkedList<ParameterInfo> generic type at
     * runtime, so Jackson builds ParameterInfo elements instead of plain maps.
     */
    private TypeReference<LinkedList<ParameterInfo>> parameterInfoType = new TypeReference<LinkedList<ParameterInfo>>() {
    };
	
    @RequestMapping(value = "edit", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> editScheduledTask(
    		@RequestParam Long id,
    		@RequestParam String name,
    		@RequestParam String description,
    		@RequestParam String params,
    		@RequestParam String nextRun,
    		@RequestParam(required = false) String executeOnce,
    		@RequestParam(required = false) Long periodValue,
    		@RequestParam(required = false) String periodUnit,
    		@RequestParam(required = false) String active,
    		@RequestParam(required = false) String saveHistory
    		) {
    		
    	// Slave servers get a bare 403 before any logging or other work happens.
    	if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
    		return new ResponseEntity<Map<String, Object>>(HttpStatus.FORBIDDEN);
        }

    	log.info("Edytowanie zadania zaplanowanego...");
    	Map<String, Object> result = new HashMap<>(2);
    	
    	try {
    		// The lambda is empty, so the call matters only for its check. Anything it throws
    		// lands in the catch below as success false.
    		authorizationHelper.assertFullAdministrationRights(() -> {
            });
    		
	
	    	ScheduledTasksTable task = ScheduledTasksTableDAO.getWithParameters(id);
	    	List<ParameterInfo> dtoParamList = objectMapper.readValue(params, parameterInfoType);
	    	ScheduledTaskMethodDto methodDto = scheduledTaskMethodFinder.findScheduledTaskMethod(task)
	    			.orElseThrow(() -> new ScheduledTaskNotAvailableException(
	    					String.format("Could not find method matching entity with id %d", id)));
	    	// Both validations run before any field of the task is changed, so a rejected request
	    	// never reaches the setters or the update.
	    	scheduledTaskReceivedParametersValidator.validateReceivedParametersAgainstMethod(dtoParamList, methodDto, false);
	    	scheduledTaskEntityMethodValidator.validateEntityParametersAgainstMethod(task, methodDto, false);
	    	
	    	// SimpleDateFormat is not thread-safe, so one is built per request. Input not matching
	    	// yyyy-MM-dd HH:mm:ss throws ParseException, which ends in success false.
	    	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	Date nextRunDate = dateFormatter.parse(nextRun);
	    	
	    	// Period stays null when the value or unit is missing or the unit is unrecognized, and
	    	// that null is stored on the task. For example, 5 with "minute" gives 300000 ms, and 2
	    	// with "month" gives 2 × 86400000 × 30 = 5184000000 ms.
	    	Long period = null;
	    	if (periodValue != null && periodUnit != null) {
	    		switch(periodUnit) {
	    			case "minute": period = MINUTES.toMillis(periodValue);
	    				break;
	    			case "hour": period = HOURS.toMillis(periodValue);
						break;
	    			case "day": period = DAYS.toMillis(periodValue);
						break;
	    			case "month": {
	    				// a month is approximated as 30 days
	    				period = DAYS.toMillis(periodValue) * 30;
	    				break;
	    			}
					default:
						break;
	    		}
	    	}
	    	
	    	// Checkbox fields arrive as "on" when checked and are absent otherwise.
	    	// StringUtils.equals accepts null, so a missing field means false.
	    	boolean runOnce = StringUtils.equals(executeOnce, "on");
	    	boolean isActive = StringUtils.equals(active, "on");
	    	boolean logHistory = StringUtils.equals(saveHistory, "on");
	    	task.setName(name);
	    	task.setDescription(description);
	    	task.setRun_once(runOnce);
	    	task.setIs_active(isActive);
	    	task.setPeriod_miliseconds(period);
	    	task.setSaveHistory(logHistory);
	    	task.setNext_run(nextRunDate);
	    	
	    	// Request parameters are converted into parameter entities for this task and merged
	    	// one by one into the task's existing list.
	    	List<ScheduledTasksParametersTable> taskParametersDto = scheduledTaskParameterBuilder.buildTaskParameters(dtoParamList, task);
	    	for (ScheduledTasksParametersTable taskParameterDto : taskParametersDto) {
	    		setEntityParameter(task, taskParameterDto);
	    	}
	    	
	    	// Saving happens before the scheduler is touched, so if the update throws, the
	    	// scheduler is left as it was.
	    	ScheduledTasksTableDAO.update(task);
	    	if (task.getIs_active() == true) {
				// An active task is resolved into a periodic task instance built from the edited
				// entity and handed to the scheduler.
				AbstractPeriodicTask<? extends AbstractTask> periodicTask = periodicTaskResolver.getInstance(task);
				ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTask);
	    	} else {
	    		
	    		// An inactive task is removed from the scheduler by its id.
	    		ScheduledTasksManager.getInstance().getScheduler().delete(task.getId());
	    	}    		
	    	
	    	log.info("Zadanie zaplanowane zostało zaktualizowane.");
	    	result.put("success", true);
	    	return new ResponseEntity<Map<String, Object>>(result, HttpStatus.OK);
	    	
    	} catch(Exception e){
    		// Whatever the steps above throw (JSON, validation, date parsing or DAO errors)
    		// becomes a 200 with success false, so callers must check the flag rather than the
    		// status.
    		log.error(e.getLocalizedMessage(), e);
    		result.put("success", false);
    		return new ResponseEntity<Map<String, Object>>(result, HttpStatus.OK);
    	}
    	
    }
    
    /**
     * Merges one request parameter into the task. A parameter that the finder matches in the
     * entity has only its value replaced, and an unmatched one is appended to the entity's list.
     * Entity parameters absent from the request stay as they were.
     */
    private void setEntityParameter(ScheduledTasksTable taskEntity, ScheduledTasksParametersTable taskParameterDto) {
    	Optional<ScheduledTasksParametersTable> foundParameterEntity = scheduledTaskParameterFinder.findInEntity(taskEntity).by(taskParameterDto);
    	
    	if (foundParameterEntity.isPresent()) {
    		ScheduledTasksParametersTable parameterEntity = foundParameterEntity.get();
    		parameterEntity.setParameter_value(taskParameterDto.getParameter_value());
    	} else {
    		// Parameter found in request, not previously present in entity
    		taskEntity.getScheduled_tasks_parameters().add(taskParameterDto);
    	}
    }
}
