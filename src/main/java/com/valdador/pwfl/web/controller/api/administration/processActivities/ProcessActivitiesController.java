/*
 * Serves process activity data under "/processActivities". It returns a process definition's
 * activities, optionally sorted case-insensitively and then paged, and can export the same list to
 * a file. It also reads and writes six display flags per activity. The flags are stored as strings
 * through ProcessDataService, keyed by process definition id, activity id and flag name. Reads
 * fall back to per-flag defaults when a stored value is blank, and writes save all six flags
 * inside a single TransactionWrapper Hibernate callback.
 */
package com.valdador.pwfl.web.controller.api.administration.processActivities;

import com.valdador.pwfl.administration.processActivities.ProcessActivitiesService;
import com.valdador.pwfl.administration.processActivities.ProcessActivityDto;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.administration.processActivities.ProcessActivitySettingsDto;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import static com.valdador.pwfl.i18n.MessageHelper.getMessage;

@Controller
@RequestMapping("/processActivities")
public class ProcessActivitiesController {

    @Autowired
    private ProcessDataService processDataService;
    @Autowired
    private ProcessActivitiesService processActivitiesService;
    @Autowired
    private ExportService exportService;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    private CountedResult<ProcessActivityDto> getProcessActivities(
            @RequestParam String processDefId,
            @RequestParam(required = false) Integer start,
            @RequestParam(required = false) Integer limit,
            @RequestParam(required = false) String orderBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) {
        // The list is sorted in place below, so the service must return a mutable list.
        List<ProcessActivityDto> processActivityDtos = processActivitiesService.getProcessActivities(processDefId);

        // With no orderBy the service's own order is kept and orderDirection has no effect.
        // Otherwise the named ProcessActivityDto property is compared ignoring case.
        if (StringUtils.isNotBlank(orderBy)) {
            processActivityDtos.sort(DtoComparator.of(ProcessActivityDto.class, orderBy, orderDirection).withIgnoreCase(true));
        }
        // Paging runs after sorting, so start and limit select from the whole ordered list.
        return Paginator.forAll(processActivityDtos).viewPageByOffset(start, limit);
    }

    @RequestMapping(method = RequestMethod.GET, value = "export/{extension}")
    @ResponseBody
    private void exportProcessActivities(
            HttpServletResponse response,
            @RequestParam String processDefId,
            @PathVariable String extension,
            @RequestParam(required = false) String orderBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) throws IOException {
        // Repeats the list endpoint's fetch and sort but skips paging, so the export contains
        // every activity of the process definition.
        List<ProcessActivityDto> processActivityDtos = processActivitiesService.getProcessActivities(processDefId);
        if (StringUtils.isNotBlank(orderBy)) {
            processActivityDtos.sort(DtoComparator.of(ProcessActivityDto.class, orderBy, orderDirection).withIgnoreCase(true));
        }
        // Column names here are message keys; buildExportColumn translates them, unlike the title
        // below, which is translated at the call site.
        List<ExportColumn> columns =
                Arrays.asList(buildExportColumn("Nazwa_zadania", processActivityDtos, ProcessActivityDto::getActivityTranslatedName),
                        buildExportColumn("Opis_zadania", processActivityDtos, ProcessActivityDto::getActivityDescription));


        ExportModel exportModel = ExportModel.builder()
                .title(getMessage("Zadania_w_procesie"))
                .columns(columns)
                .build();
        // Upper-cases the path segment to find the ExportExtension constant. An unknown value
        // throws IllegalArgumentException before any header is set.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(exportModel, extensionEnum, response.getOutputStream());
    }


    @RequestMapping(method = RequestMethod.GET, value = "settings")
    @ResponseBody
    private ProcessActivitySettingsDto getActivitySettings(
            @RequestParam String processDefId,
            @RequestParam String activityId) {
        // The flag names are storage keys shared with updateActivitySettings, so each spelling,
        // including "taskTabSettingsVisability", must match in both places or stored values will
        // not be found.
        String taskTabSettingsVisability = processDataService.getProcessData(processDefId, activityId, "taskTabSettingsVisability");
        String showDocumentsPanel = processDataService.getProcessData(processDefId, activityId, "showDocumentsPanel");
        String showInfoPanel = processDataService.getProcessData(processDefId, activityId, "showInfoPanel");
        String showDescriptionPanel = processDataService.getProcessData(processDefId, activityId, "showDescriptionPanel");
        String showHistoryPanel = processDataService.getProcessData(processDefId, activityId, "showHistoryPanel");
        String showMapPanel = processDataService.getProcessData(processDefId, activityId, "showMapPanel");

        // When nothing is stored, the task tab setting defaults to false and all five panels
        // default to shown. For example, with only showMapPanel saved as "false", every panel
        // except the map is shown.
        return ProcessActivitySettingsDto.builder()
                .taskTabSettingsVisability(toBooleanWithDefaultValue(taskTabSettingsVisability, false))
                .showDocumentsPanel(toBooleanWithDefaultValue(showDocumentsPanel, true))
                .showInfoPanel(toBooleanWithDefaultValue(showInfoPanel, true))
                .showDescriptionPanel(toBooleanWithDefaultValue(showDescriptionPanel, true))
                .showHistoryPanel(toBooleanWithDefaultValue(showHistoryPanel, true))
                .showMapPanel(toBooleanWithDefaultValue(showMapPanel, true))
                .build();
    }

    @RequestMapping(method = RequestMethod.POST, value = "settings")
    @ResponseBody
    private void updateActivitySettings(
            @RequestParam String processDefId,
            @RequestParam String activityId,
            @RequestBody ProcessActivitySettingsDto processActivitySettingsDto ) {
        // All six saves run inside one doInHibernateTransaction callback. The session argument is
        // not used directly; the callback only scopes the service calls.
        TransactionWrapper.get().doInHibernateTransaction((Session session) -> {
            // Each flag is written as String.valueOf of the boolean, giving "true" or "false",
            // which toBooleanWithDefaultValue parses back on read.
            processDataService.saveProcessData(processDefId, activityId, "taskTabSettingsVisability", String.valueOf(processActivitySettingsDto.isTaskTabSettingsVisability()));
            processDataService.saveProcessData(processDefId, activityId, "showDocumentsPanel", String.valueOf(processActivitySettingsDto.isShowDocumentsPanel()));
            processDataService.saveProcessData(processDefId, activityId, "showInfoPanel", String.valueOf(processActivitySettingsDto.isShowInfoPanel()));
            processDataService.saveProcessData(processDefId, activityId, "showDescriptionPanel", String.valueOf(processActivitySettingsDto.isShowDescriptionPanel()));
            processDataService.saveProcessData(processDefId, activityId, "showHistoryPanel", String.valueOf(processActivitySettingsDto.isShowHistoryPanel()));
            processDataService.saveProcessData(processDefId, activityId, "showMapPanel", String.valueOf(processActivitySettingsDto.isShowMapPanel()));
        });
    }

    /**
     * Null, empty or whitespace-only text gives the default. Any other text is parsed by
     * Boolean.parseBoolean, so only "true" in any letter case counts as true: "TRUE" gives true,
     * "yes" gives false, and " " gives the default.
     */
    private boolean toBooleanWithDefaultValue(String booleanValue, boolean defaultValue) {
        return StringUtils.isBlank(booleanValue) ? defaultValue : Boolean.parseBoolean(booleanValue);
    }

    /**
     * The name is treated as a message key and translated here before being used as the column
     * header.
     */
    private ExportColumn buildExportColumn(String name, List<ProcessActivityDto> data, Function<ProcessActivityDto, String> supplier) {
        return ExportColumnBuilder.create()
                .name(getMessage(name)).data(data).by(supplier)
                .build();
    }

}
