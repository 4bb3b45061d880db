/*
 * Serves reading and saving of the fields configured for a process definition, optionally narrowed
 * to one activity. Reads go through the service, then each entity becomes a DTO carrying its XPDL
 * data field name and a label for the current locale. Writes map the DTOs back to entities and
 * pass them to the service with the same process and activity scope.
 */
package com.valdador.pwfl.web.controller.api.administration.processField;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.web.dto.administration.processField.ProcessFieldDto;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/processField")
public class ProcessFieldController {

	@Autowired
	private ProcessFieldService processFieldService;
	
	/**
	 * When activityDefId is omitted Spring passes null, and the service receives it as is.
	 */
	@RequestMapping(method=RequestMethod.GET)
	@ResponseBody
	public List<ProcessFieldDto> getProcesFields(@RequestParam String processDefId, 
									@RequestParam(required=false) String activityDefId) {
		List<ProcessField> processFields = processFieldService.getProcessFields(processDefId, activityDefId);
		return getTranslatedDto(processDefId, processFields);
	}
	
	@RequestMapping(method=RequestMethod.POST)
	@ResponseBody
	public void saveProcesFields(@RequestBody List<ProcessFieldDto> processFieldDtos,
								@RequestParam String processDefId, 
								@RequestParam(required=false) String activityDefId) {
		// Each DTO becomes one entity, keeping the order of the request body.
		List<ProcessField> processFields = processFieldDtos.stream()
				.map(ProcessFieldDto::toEntity)
				.collect(Collectors.toList());
		processFieldService.saveProcessFields(processFields, processDefId, activityDefId);
	}
	
	/**
	 * The package and the translator are resolved once per call and shared by every field. For
	 * each field, the data field whose id equals the field's variableId supplies the plain name.
	 */
	private List<ProcessFieldDto> getTranslatedDto(String processDefId, List<ProcessField> processFields) {
		org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		I18Nxpdl translator = new I18Nxpdl(LocaleContextHolder.getLocale());
		return processFields.stream()
				.map(processField -> {
					ProcessFieldDto processFieldDto = new ProcessFieldDto(processField);
					String variableName = processPackage.getWorkflowProcess(processDefId).getDataField(processField.getVariableId()).getName();
					processFieldDto.setVariableName(variableName);
					// The key is built from the package id, the process id and the data field id.
					// The plain variable name is passed as the fallback for when the translator
					// has nothing under that key.
					String translationKey = XpdlKey.forPackage(processPackage.getId()).forProcess(processDefId).forDataField(processField.getVariableId()).getKey();
					String translatedName = translator.getStringWithDefault(translationKey, variableName);
					processFieldDto.setTranslatedVariableName(translatedName);
					return processFieldDto;
				})
				.collect(Collectors.toList());
	}
}
