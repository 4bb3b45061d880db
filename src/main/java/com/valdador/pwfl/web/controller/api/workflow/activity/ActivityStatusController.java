/*
 * Returns the status history of one activity in one process as a sorted page of DTOs. All statuses
 * for the process and activity pair are loaded into memory and sorted there by the requested
 * property. Each status is then mapped to a DTO, and only after that is the requested page cut
 * out. As a result, each page is a slice of the whole ordered history, not an ordering of a single
 * page.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity;

import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.activity.ActivityStatusDto;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/activity/statuses")
public class ActivityStatusController {

    @ResponseBody
    @RequestMapping(method = RequestMethod.GET)
    public CountedResult<ActivityStatusDto> getActivityStatuses(@RequestParam String processId,
                                                                @RequestParam String activityId,
                                                                @RequestParam(required = false) Integer start,
                                                                @RequestParam(required = false) Integer limit,
                                                                @RequestParam(required = false) String orderBy,
                                                                @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) {
        List<ActivityStatus> activityStatusList = ActivityStatusManagerExtended.getActivityStatuses(processId, activityId);

        // Sorting runs on the loaded ActivityStatus objects before mapping, so orderBy names an
        // ActivityStatus property rather than a DTO field, and text comparison ignores case.
        activityStatusList.sort(DtoComparator.of(ActivityStatus.class, orderBy, orderDirection)
                .withIgnoreCase(true));

        // The status type becomes its enum constant name and the acceptance time its toString
        // form, so both reach the client as plain strings while createDate keeps its own type.
        List<ActivityStatusDto> activityStatusDtos = activityStatusList.stream()
                .map(activityStatus -> ActivityStatusDto.builder()
                        .type(activityStatus.getTypeAsEnum().name())
                        .createDate(activityStatus.getCreateDate())
                        .acceptanceTime(activityStatus.getAcceptanceTime().toString())
                        .message(activityStatus.getMessage())
                        .build())
                .collect(Collectors.toList());

        // Paging comes last so that start is an offset into the fully sorted list; for example,
        // start 20 and limit 10 yield the 21st to 30th statuses in sorted order.
        return Paginator
                .forAll(activityStatusDtos)
                .viewPageByOffset(start, limit);
    }

}
