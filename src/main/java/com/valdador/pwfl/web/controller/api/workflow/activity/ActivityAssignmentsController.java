/*
 * Returns one page of a process's activity assignments, wrapped as a CountedResult. The full list
 * is fetched from ActivityAssignmentsService and sorted in place by the requested field and
 * direction, with case ignored. Paginator then cuts it to a page using the start offset and the
 * limit.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.workflow.activity.internal.ActivityAssignmentsService;
import com.valdador.pwfl.workflow.activity.internal.dto.ActivityAssignmentDto;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/activity/assignments")
public class ActivityAssignmentsController {

	@Autowired
	private ActivityAssignmentsService activityAssignmentsService;
	
	@ResponseBody
	@RequestMapping(method = RequestMethod.GET)
	public CountedResult<ActivityAssignmentDto> getActivityAssignments(
			@RequestParam String processId, 
			@RequestParam(required = false) Integer start,
			@RequestParam(required = false) Integer limit,
			@RequestParam(required = false) String orderBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) {
		final List<ActivityAssignmentDto> activityAssignmentDtos = activityAssignmentsService.getActivityAssignments(processId);
		// sort mutates the list the service returned, so that list must be modifiable. The
		// direction defaults to ASC when the parameter is absent.
		activityAssignmentDtos.sort(DtoComparator
				.of(ActivityAssignmentDto.class, orderBy, orderDirection)
				.withIgnoreCase(true));
		// Paging happens after sorting, so each page is a slice of the fully ordered list.
		return Paginator.forAll(activityAssignmentDtos).viewPageByOffset(start, limit);
	}
}
