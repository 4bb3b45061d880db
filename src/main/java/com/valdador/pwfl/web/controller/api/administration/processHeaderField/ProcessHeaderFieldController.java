/*
 * Exposes the header field configuration of a process definition: the list of available field
 * types, the fields of one process returned in position order, and saving a list converted from
 * DTOs to entities. All lookups and writes go to the service, and the controller only converts and
 * sorts.
 */
package com.valdador.pwfl.web.controller.api.administration.processHeaderField;

import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldService;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;
import com.valdador.pwfl.web.dto.administration.processHeaderField.ProcessHeaderFieldDto;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/processHeaderFields")
public class ProcessHeaderFieldController {

	@Autowired
	private ProcessHeaderFieldService processHeaderFieldService;
	
	@RequestMapping(value="types", method=RequestMethod.GET)
	@ResponseBody
	public List<ProcessHeaderFieldType> getTypes() {
		return processHeaderFieldService.getProcessHeaderFieldTypes();
	}
	
	/**
	 * No method is set, so this mapping answers any HTTP method on the base path. POST requests go
	 * to the more specific POST mapping below.
	 */
	@RequestMapping
	@ResponseBody
	public List<ProcessHeaderFieldDto> getProcessHeaderFieldsForProcessDefinitionId(@RequestParam String processDefId) {
		// Sorting happens after DTO conversion and uses ascending position order.
		return processHeaderFieldService.getProcessHeaderFields(processDefId).stream()
			.map(ProcessHeaderFieldDto::toDto)
			.sorted(Comparator.comparing(ProcessHeaderFieldDto::getPosition))
			.collect(Collectors.toList());
	}

	@RequestMapping(method=RequestMethod.POST)
	@ResponseBody
	public void saveProcesHeaderFields(@RequestBody List<ProcessHeaderFieldDto> processHeaderFieldDtos, @RequestParam String processDefId) {
		// Entities keep the order of the request body, and the processDefId scope is passed along
		// unchanged.
		List<ProcessHeaderField> processHeaderFields = processHeaderFieldDtos.stream()
				.map(ProcessHeaderFieldDto::toEntity)
				.collect(Collectors.toList());
		processHeaderFieldService.saveProcessHeaderFields(processHeaderFields, processDefId);
	}
}
