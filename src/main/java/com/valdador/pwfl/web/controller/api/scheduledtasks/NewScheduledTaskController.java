/*
 * Serves two admin HTTP endpoints under "scheduledtasks": one lists the methods that can be
 * scheduled, and one creates a new stored task. Both endpoints answer 403 on a SLAVE server before
 * checking rights, then require full administration rights. To create a task, the endpoint reads
 * the JSON parameter list, orders it by position, looks up the method with that exact signature
 * and validates the values against it. It then parses the schedule fields, resolves or creates the
 * category and builds the entity with its parameters. Any parameters the method has but the
 * request lacks are filled with empty values before the service stores the task.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterFinder;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodFinder;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodParameter;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterInfo;
import com.valdador.pwfl.web.controller.api.scheduledtasks.exception.ScheduledTaskNotAvailableException;
import com.valdador.pwfl.web.controller.api.scheduledtasks.method.ScheduledTaskReceivedParametersValidator;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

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
public class NewScheduledTaskController {

	private static final Logger log = LoggerFactory.getLogger(NewScheduledTaskController.class);

	@Autowired
	private ScheduledTaskService scheduledTaskService;
	@Autowired
	private ScheduledTaskHelper scheduledTaskHelper;
	@Autowired
	private ScheduledTaskParameterFinder scheduledTaskParameterFinder;
	@Autowired
	private ScheduledTaskMethodFinder scheduledTaskMethodFinder;
	@Autowired
	private ScheduledTaskParameterBuilder scheduledTaskParameterBuilder;
	@Autowired
	private ScheduledTaskReceivedParametersValidator scheduledTaskReceivedParametersValidator;
	@Autowired
	private AuthorizationHelper authorizationHelper;
	@Autowired
	private TomcatService tomcatService;
	
	/**
	 * The anonymous TypeReference keeps the generic type, so Jackson builds ParameterInfo objects
	 * rather than a list of maps.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();
	private TypeReference<LinkedList<ParameterInfo>> parameterInfoType = new TypeReference<LinkedList<ParameterInfo>>() {};

	@RequestMapping(value = "available", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<CountedResult<ScheduledTaskMethodDto>> findScheduledTasks(@RequestParam(required = false) String className) 
	{
		// The server-mode check runs before authorization, so a SLAVE instance refuses every
		// caller alike.
		if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
  			return new ResponseEntity<>(HttpStatus.FORBIDDEN);
		}
		
		try {
			// An exception thrown here falls into the generic catch and produces 500, not a
			// distinct status.
			authorizationHelper.assertFullAdministrationRights(() -> {});	
			List<ScheduledTaskMethodDto> methodsInfo;
			// A blank or missing className lists every schedulable method. A given name limits the
			// list to that class, and a ClassNotFoundException from that lookup maps to 400.
			if(StringUtils.isNotBlank(className)) {
				methodsInfo = scheduledTaskMethodFinder.findScheduledTaskMethods(className);
			} else {
				methodsInfo = scheduledTaskMethodFinder.findScheduledTaskMethods();
			}
			CountedResult<ScheduledTaskMethodDto> result = new CountedResult<ScheduledTaskMethodDto>();
			result.setData(methodsInfo);
			// The total is just the list size, because this endpoint does no paging.
			result.setTotal(methodsInfo.size());
			return new ResponseEntity<>(result, HttpStatus.OK);
			
		} catch (ClassNotFoundException e) {
			log.info("Nie znaleziono szukanej klasy");
			return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
		
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "new", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<Map<String, Object>> saveNewScheduledTask(
			@RequestParam String name,
			@RequestParam String description,
			@RequestParam(required = false) String method,
			@RequestParam String className,
			@RequestParam String params,
			@RequestParam(required = false) String categoryName,
			@RequestParam(required = false) Long categoryId,
			@RequestParam String firstRun,
			@RequestParam(required = false) String executeOnce,
			
			@RequestParam(required = false) Long periodValue,
			@RequestParam(required = false) String periodUnit,
			@RequestParam(required = false) String active,
			@RequestParam(required = false) String saveHistory) 
	{
		if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
  			return new ResponseEntity<>(HttpStatus.FORBIDDEN);
		}
		
		log.info("Dodawanie nowego zadania zaplanowanego...");
		Map<String, Object> result = new HashMap<>(2);
		
		try {
			authorizationHelper.assertFullAdministrationRights(() -> {});
			
			// For component classes the method is forced to "execute", so any method sent in the
			// request is ignored.
			if(scheduledTaskHelper.isComponent(className)) {
				method = "execute";
			}
			
			// Malformed JSON throws here and ends in the catch-all, which returns success=false.
			List<ParameterInfo> dtoParamList = objectMapper.readValue(params, parameterInfoType);
			
			// The signature is built in argument order. For example, parameters at positions 2, 0,
			// 1 give the types for 0, 1, 2. dtoParamList itself keeps the order it was received
			// in.
			List<ScheduledTaskMethodParameter> queryMethodParameters = dtoParamList.stream()
				.sorted(Comparator.comparing(ParameterInfo::getPosition))
				.map(parameterInfo -> new ScheduledTaskMethodParameter(parameterInfo.getPosition(), parameterInfo.getType()))
				.collect(Collectors.toList());

			// A missing method becomes ScheduledTaskNotAvailableException, which the generic catch
			// reports as success=false.
			ScheduledTaskMethodDto methodDto = scheduledTaskMethodFinder.findScheduledTaskMethod(className, method, queryMethodParameters)
					.orElseThrow(() -> new ScheduledTaskNotAvailableException("Could not find method"));
			
			scheduledTaskReceivedParametersValidator.validateReceivedParametersAgainstMethod(dtoParamList, methodDto, true);

			// A new formatter is made per request. A firstRun that doesn't match this pattern
			// throws ParseException and yields success=false.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date firstRunDate = dateFormatter.parse(firstRun);

			// period stays null when the value or the unit is missing, or when the unit isn't one
			// of the four names. For example, 2 "hour" gives 7,200,000 ms. "month" is counted as
			// 30 days, so 1 month gives 2,592,000,000 ms.
			Long period = null;
			if (periodValue != null && periodUnit != null) {
				switch (periodUnit) {
					case "minute": period = TimeUnit.MINUTES.toMillis(periodValue); break;
					case "hour": period = TimeUnit.HOURS.toMillis(periodValue); break;
					case "day": period = TimeUnit.DAYS.toMillis(periodValue); break;
					case "month": period = TimeUnit.DAYS.toMillis(periodValue) * 30; break;
				}
			}

			// categoryId takes priority over categoryName. A name with no stored category creates
			// and saves a new one. With neither given, the task has no category.
			ScheduledTaskCategory taskCategory = null;
			if(categoryId != null) {
				taskCategory = ScheduledTaskCategoryDAO.get(categoryId);
			} else if (StringUtils.isNotBlank(categoryName)) {
				taskCategory = ScheduledTaskCategoryDAO.getByName(categoryName);
				if(taskCategory == null) {
					taskCategory = new ScheduledTaskCategory(categoryName);
					ScheduledTaskCategoryDAO.save(taskCategory);
				}
			}
				
			// These are checkbox-style flags: only the exact string "on" means true, and null or
			// any other value means false.
			boolean runOnce = StringUtils.equals(executeOnce, "on");
			boolean isActive = StringUtils.equals(active, "on");
			boolean logHistory = StringUtils.equals(saveHistory, "on");

			// firstRunDate fills two constructor slots, and the period computed above may be null
			// here.
			ScheduledTasksTable task = new ScheduledTasksTable(
					name, description, isActive, className, method, firstRunDate, 
					firstRunDate, null, runOnce, period, logHistory, taskCategory
				);
			
			// Only the parameters that were sent are built here. The next step adds entries for
			// the ones the method needs but the request left out.
			task.setScheduled_tasks_parameters(
				scheduledTaskParameterBuilder.buildTaskParameters(dtoParamList, task)
			);
			appendRemainingParameters(task, methodDto);
				
			scheduledTaskService.addScheduledTask(task);
			
			// Any failure up to this point is caught below, logged, and answered as success=false,
			// still with HTTP 200.
			log.info("Zadanie zaplanowane zostało dodane.");
			result.put("success", true);
			
			return new ResponseEntity<>(result, HttpStatus.OK);
			
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
			result.put("success", false);
			return new ResponseEntity<>(result, HttpStatus.OK);
		}
	}
	
	
	/**
	 * For each parameter the method declares, the finder checks whether the entity's list already
	 * has a match. When it doesn't, a new entry with that type, a null value and that position is
	 * added to the list the getter returned.
	 */
	private void appendRemainingParameters(ScheduledTasksTable newEntity, ScheduledTaskMethodDto methodDto) {
		List<ScheduledTasksParametersTable> newParameterEntities = newEntity.getScheduled_tasks_parameters();
		
		for(ScheduledTaskMethodDto.Parameter parameterDto : methodDto.getParameters()) {
			Optional<ScheduledTasksParametersTable> newParameterEntityOpt = scheduledTaskParameterFinder.findInEntity(newParameterEntities).by(parameterDto);
			if(!newParameterEntityOpt.isPresent()) {
				ScheduledTasksParametersTable newParameterEntity = new ScheduledTasksParametersTable(newEntity, parameterDto.getType(), null, parameterDto.getPosition());
				newParameterEntities.add(newParameterEntity);
			}
		}
	}
}
