/*
 * Holds the activity part of an indexed activity document. The search filters and sorts it by JSON
 * path, such as activityDetails.state.stateText, so renaming a field changes those paths.
 */
package com.valdador.pwfl.indexer.workflow.activity.model;

import com.valdador.pwfl.indexer.workflow.activitydeadline.model.ActivityDeadline;
import com.valdador.pwfl.indexer.workflow.common.model.StateModel;
import com.valdador.pwfl.indexer.workflow.user.model.UserModel;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The indexed data of an activity; name by language code.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActivityDetails {

	private String activityId;
	private String activityDefId;
	/**
	 * Language code to text; the search tries name.<code> for each supported language.
	 */
	private Map<String, String> name;
	private StateModel state;
	private Date activatedDate;
	private Date endDate;
	/**
	 * The search filters on deadlines.date and deadlines.name.
	 */
	private List<ActivityDeadline> deadlines;
	/**
	 * Filtered by assignments.userId against user object ids.
	 */
	private List<UserModel> assignments;
}
