/*
 * Lists the variables of a process definition for a paged, sortable table, and exports the same
 * list as a downloadable file. Both endpoints load all variables from the service and sort them in
 * memory with a case-insensitive DtoComparator built from the orderBy property name and the
 * direction. Listing then cuts one page by offset. Export builds four columns over the whole
 * sorted list and streams the file that the export service produces.
 */
package com.valdador.pwfl.web.controller.api.administration.processVariables;

import com.valdador.pwfl.administration.processVariables.ProcessVariableDto;
import com.valdador.pwfl.administration.processVariables.ProcessVariablesService;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/processVariables")
public class ProcessVariablesController {

	@Autowired
	private ProcessVariablesService processVariablesService;
	
	@Autowired
	private ExportService exportService;
	
	/**
	 * orderDirection defaults to ASC. start and limit are optional and go to the paginator
	 * unchanged, so paging applies only after the full list is sorted.
	 */
	@ResponseBody
	@RequestMapping(method=RequestMethod.GET)
	public CountedResult<ProcessVariableDto> getProcessVariables(
			@RequestParam String processDefId,
			@RequestParam(required=false) Integer start,
			@RequestParam(required=false) Integer limit,
			@RequestParam(required=false) String orderBy,
			@RequestParam(required=false,defaultValue="ASC") SortDirection orderDirection) {
		List<ProcessVariableDto> variableDtos =  processVariablesService.getProcessVariables(processDefId)
				.stream()
				.sorted(DtoComparator.of(ProcessVariableDto.class, orderBy, orderDirection).withIgnoreCase(true))
				.collect(Collectors.toList());
		return Paginator.forAll(variableDtos).viewPageByOffset(start,limit);
	}
	
	@RequestMapping(value="export/{extension}", method=RequestMethod.GET)
	@ResponseBody
	public void exportProcessVariables(HttpServletResponse response,
			@PathVariable String extension,
			@RequestParam String processDefId,
			@RequestParam(required=false) String orderBy,
			@RequestParam(required=false,defaultValue="ASC") SortDirection orderDirection) throws IOException {
		List<ProcessVariableDto> variableDtos =  processVariablesService.getProcessVariables(processDefId)
				.stream()
				.sorted(DtoComparator.of(ProcessVariableDto.class, orderBy, orderDirection).withIgnoreCase(true))
				.collect(Collectors.toList());
		// Every column reads from the same sorted list, so the rows line up across columns. Column
		// titles and the array flag's Tak or Nie text are message keys resolved through
		// MessageHelper.
		List<ExportColumn> columns = Arrays.asList(
				buildExportColumn("Nazwa", variableDtos, ProcessVariableDto::getVariableName),
				buildExportColumn("Identyfikator", variableDtos, ProcessVariableDto::getVariableId),
				buildExportColumn("Typ", variableDtos, ProcessVariableDto::getType),
				buildExportColumn("Typ_tablicowy", variableDtos, variableDto -> MessageHelper.getMessage((variableDto.getIsArray()) ? "Tak" : "Nie")));
		ExportModel exportModel = ExportModel.builder()
				.title(MessageHelper.getMessage("Zmienne_procesu"))
				.columns(columns)
				.build();
		// The path segment is upper-cased to match an ExportExtension constant, so xyz becomes
		// XYZ. A segment that names no constant makes valueOf throw IllegalArgumentException
		// before any header is written.
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
		// Headers must be set before the output stream is written, because once writing starts the
		// response may be committed and headers can no longer change.
		exportService.export(exportModel, extensionEnum, response.getOutputStream());
	}
	
	/**
	 * Builds one column whose title is the resolved message for name and whose cell values come
	 * from applying supplier to each item of data.
	 */
	private ExportColumn buildExportColumn(String name, List<ProcessVariableDto> data
			,Function<ProcessVariableDto,String> supplier) {
		return ExportColumnBuilder.<ProcessVariableDto> create()
				.name(MessageHelper.getMessage(name))
				.data(data)
				.by(supplier)
				.build();
	}
	
	
}
