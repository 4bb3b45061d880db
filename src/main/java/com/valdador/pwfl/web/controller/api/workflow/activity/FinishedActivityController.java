/*
 * Lists the logged-in user's activities by their current status (all of them, or only failed,
 * successful or processing ones) as paged results, and exports the same lists as downloadable
 * files. Every endpoint delegates to getFinishedActivities, which asks the status manager for one
 * page plus a separate total count, both filtered by user name and optionally by one status type.
 * It then maps the rows to a private DTO that carries a key derived from the process id. Export
 * endpoints fetch every row with offset 0 and limit Integer.MAX_VALUE and pass the rows to
 * exportActivities, which builds four columns and streams the file into the response. Unlike the
 * status history endpoint, paging and sorting here are delegated to the manager query.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity;

import com.talrarex.database.workflow.activities.ActivityStatusExtended;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("activities/finished")
public class FinishedActivityController {

    /**
     * SimpleDateFormat keeps mutable state and this single instance is shared by all requests, so
     * the Date export column locks on it while formatting.
     */
    private final static  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Produces the key field of each DTO from the row's process id.
     */
    @Autowired
    private ShaKey shaEncoder;
    @Autowired
    private ExportService exportService;

    @ResponseBody
    @RequestMapping("all")
    public CountedResult<FinishedActivityDto> getAllFinishedActivities(@RequestParam Integer start,
                                                                         @RequestParam Integer limit,
                                                                         @RequestParam(required = false) String sortBy,
                                                                         @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        // A null status type selects the unfiltered query branch; start and limit are required
        // request parameters here.
        return getFinishedActivities(null, start, limit, sortBy, sortDirection);
    }

    @ResponseBody
    @RequestMapping("all/export/{extension}")
    public void exportAllFinishedActivities(HttpServletResponse response,
                                            @PathVariable String extension,
                                            @RequestParam(required = false) String sortBy,
                                            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        // Offset 0 with limit Integer.MAX_VALUE asks for every matching row, so an export ignores
        // paging; the total count is not used, only the rows.
        CountedResult<FinishedActivityDto> finishedActivities = getFinishedActivities(null, 0, Integer.MAX_VALUE, sortBy, sortDirection);
        exportActivities(finishedActivities.getData(), extension, response);
    }

    @ResponseBody
    @RequestMapping("failed")
    public CountedResult<FinishedActivityDto> getFailedFinishedActivities(@RequestParam Integer start,
                                                                       @RequestParam Integer limit,
                                                                       @RequestParam(required = false) String sortBy,
                                                                       @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        // Passes one status type, which getFinishedActivities wraps into a one-element array for
        // both queries.
        return getFinishedActivities(ActivityStatusType.FAILED, start, limit, sortBy, sortDirection);
    }

    @ResponseBody
    @RequestMapping("failed/export/{extension}")
    public void exportFailedFinishedActivities(HttpServletResponse response,
                                               @PathVariable String extension,
                                               @RequestParam(required = false) String sortBy,
                                               @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        CountedResult<FinishedActivityDto> finishedActivities = getFinishedActivities(ActivityStatusType.FAILED, 0, Integer.MAX_VALUE, sortBy, sortDirection);
        exportActivities(finishedActivities.getData(), extension, response);
    }

    @ResponseBody
    @RequestMapping("successful")
    public CountedResult<FinishedActivityDto> getSuccessfulFinishedActivities(@RequestParam Integer start,
                                                                            @RequestParam Integer limit,
                                                                            @RequestParam(required = false) String sortBy,
                                                                            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        return getFinishedActivities(ActivityStatusType.SUCCESSFUL, start, limit, sortBy, sortDirection);
    }

    @ResponseBody
    @RequestMapping("successful/export/{extension}")
    public void exportSuccessfulFinishedActivities(HttpServletResponse response,
                                                   @PathVariable String extension,
                                                   @RequestParam(required = false) String sortBy,
                                                   @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        CountedResult<FinishedActivityDto> finishedActivities = getFinishedActivities(ActivityStatusType.SUCCESSFUL, 0, Integer.MAX_VALUE, sortBy, sortDirection);
        exportActivities(finishedActivities.getData(), extension, response);
    }

    @ResponseBody
    @RequestMapping("processing")
    public CountedResult<FinishedActivityDto> getProcessingFinishedActivities(@RequestParam Integer start,
                                                                              @RequestParam Integer limit,
                                                                              @RequestParam(required = false) String sortBy,
                                                                              @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        return getFinishedActivities(ActivityStatusType.PROCESSING, start, limit, sortBy, sortDirection);
    }

    @ResponseBody
    @RequestMapping("processing/export/{extension}")
    public void exportProcessingFinishedActivities(HttpServletResponse response,
                                                   @PathVariable String extension,
                                                   @RequestParam(required = false) String sortBy,
                                                   @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        CountedResult<FinishedActivityDto> finishedActivities = getFinishedActivities(ActivityStatusType.PROCESSING, 0, Integer.MAX_VALUE, sortBy, sortDirection);
        exportActivities(finishedActivities.getData(), extension, response);
    }

    /**
     * The sort direction is reduced to a boolean that is true only for ASC, so DESC reaches the
     * manager as false.
     */
    private CountedResult<FinishedActivityDto> getFinishedActivities(ActivityStatusType statusType, Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
        // The logged-in user's name restricts both the page query and the count query.
        String userName = UserContext.current().getUser().getUserName();
        List<ActivityStatusExtended> activities;
        Long count;
        if (statusType == null) {
            activities = ActivityStatusManagerExtended.getAllActivitiesCurrentStatusWithNames(userName, start, limit, sortBy, sortDirection == SortDirection.ASC);
            // The count query takes no start or limit, so count is the total number of matches,
            // not the page size; for example, 45 matches with start 40 and limit 10 report 45.
            count = ActivityStatusManagerExtended.countAllActivitiesCurrentStatus(userName);
        } else {
            // The same one-element array goes to both queries, keeping the rows and the total
            // filtered by the same status.
            ActivityStatusType[] activityStatusTypes = {statusType};
            activities = ActivityStatusManagerExtended.getActivitiesCurrentStatusWithNames(userName, activityStatusTypes, start, limit, sortBy, sortDirection == SortDirection.ASC);
            count = ActivityStatusManagerExtended.countActivitiesCurrentStatus(userName, activityStatusTypes);
        }
        // The key comes from the process id, not the activity id, so all activities of one process
        // carry the same key.
        List<FinishedActivityDto> activitiesDto = activities.stream()
                .map(activity -> FinishedActivityDto.builder()
                        .activityId(activity.getActivityId())
                        .processId(activity.getProcessId())
                        .activityName(activity.getActivityName())
                        .processName(activity.getProcessName())
                        .createdTime(activity.getCreateDate())
                        .status(activity.getTypeAsEnum())
                        .key(shaEncoder.get(activity.getProcessId()))
                        .build())
                .collect(Collectors.toList());
        // The page rows are paired with the total so that a client can compute the number of
        // pages.
        return new CountedResult<>(count.longValue(), activitiesDto);
    }

    /**
     * Builds the columns in a fixed order (process name, activity name, status, date), titles the
     * model, sets the download headers and streams the file.
     */
    private void exportActivities(List<FinishedActivityDto> activities, String extension, HttpServletResponse response) throws IOException {
        // Each column gets the whole row list and an extractor; headers are resolved through
        // MessageHelper keys, and status uses the enum's toString.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create().name(MessageHelper.getMessage("Nazwa_procesu")).data(activities).by(FinishedActivityDto::getProcessName).build(),
                ExportColumnBuilder.create().name(MessageHelper.getMessage("Nazwa_zadania")).data(activities).by(FinishedActivityDto::getActivityName).build(),
                ExportColumnBuilder.create().name(MessageHelper.getMessage("Status_zadania")).data(activities).by(finishedActivityDto -> finishedActivityDto.getStatus().toString()).build(),
                ExportColumnBuilder.create().name(MessageHelper.getMessage("Data")).data(activities).by(finishedActivityDto -> { synchronized (dateFormat) { return dateFormat.format(finishedActivityDto.getCreatedTime()); } }).build()
        );
        ExportModel model = ExportModel.builder()
                .title(MessageHelper.getMessage("Zadania_wykonane"))
                .columns(columns)
                .build();
        // Upper-casing makes the path segment's case irrelevant; Enum.valueOf throws
        // IllegalArgumentException for a name matching no ExportExtension constant, and this
        // happens before any header is set.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        // The file name is always "export" followed by the extension string supplied by the enum
        // constant, not the raw path segment.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        // Headers are set before this call because header changes are ignored once the service
        // writes and commits the response body.
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Private row type shared by the paged endpoints and the export; Lombok's builder is used for
     * mapping, and the getters expose the fields to response serialization and to the column
     * extractors.
     */
    @Builder
    @AllArgsConstructor
    @Getter
    @Setter
    private static class FinishedActivityDto {

        private String processId;
        private String activityId;
        private String processName;
        private String activityName;
        /**
         * Taken from the activity's create date and formatted only in exports; paged responses
         * return the Date as is.
         */
        private Date createdTime;
        private ActivityStatusType status;
        /**
         * Output of shaEncoder for processId, recomputed for every row on each request.
         */
        private String key;
    }
}
