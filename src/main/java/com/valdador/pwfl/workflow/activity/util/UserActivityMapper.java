/*
 * Turns task list activities into UserActivityDto objects and formats their assignee and field
 * columns as single strings for exports. The DTO gets copies of the assignee list and the field
 * map, and an activity name translated through the XPDL message bundle for the locale. Its status
 * comes from the status type for finished activities and from the state for all others.
 */
package com.valdador.pwfl.workflow.activity.util;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityDto;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.springframework.stereotype.Component;

/**
 * Maps activities of task lists to their API form and formats their columns for exports.
 */
@Component
public class UserActivityMapper {

	public UserActivityDto toUserActivityDto(UserActivity activity, Locale locale) {
		UserActivityDto dto = new UserActivityDto();
		dto.setProcessId(activity.getProcessId());
		dto.setActivityId(activity.getActivityId());
		dto.setProcessDefId(activity.getProcessDefId());
		dto.setActivityDefId(activity.getActivityDefId());
		dto.setPackageId(activity.getPackageId());
		dto.setProcessName(activity.getProcessName());
		dto.setProcessDescription(activity.getProcessDescription());
		dto.setActivityName(translateActivity(activity, locale));
		dto.setActivityDate(activity.getActivityDate());
		// These are copies, so later changes to the DTO's collections leave the activity's own
		// alone. The LinkedHashMap keeps the fields in the order the activity's map iterates them.
		dto.setAssignees(new ArrayList<>(activity.getAssignees()));
		dto.setProcessFields(new LinkedHashMap<>(activity.getProcessFields()));
		if (activity instanceof FinishedUserActivity) {
			FinishedUserActivity finished = (FinishedUserActivity) activity;
			dto.setStatus(UserActivityStatus.of(finished.getStatusType()));
			dto.setMessage(finished.getMessage());
		} else {
			dto.setStatus(UserActivityStatus.of(activity.getState()));
		}
		return dto;
	}

	/** "name: value" pairs, one per line (spreadsheets) or separated by ", " (other formats). */
	public String formatProcessFields(Map<String, Object> processFields, String extension) {
		if (processFields == null || processFields.isEmpty()) {
			return "";
		}
		// Only xls and xlsx, in any letter case, get line breaks; a null or any other extension
		// gets commas. For example, fields {a=1, b=null} with pdf give "a: 1, b: ".
		String separator = StringUtils.equalsAnyIgnoreCase(extension, "xls", "xlsx") ? "\n" : ", ";
		return processFields.entrySet().stream()
				.map(field -> field.getKey() + ": " + (field.getValue() == null ? "" : field.getValue()))
				.collect(Collectors.joining(separator));
	}

	/** The real names of the users, separated by ", ". */
	public String formatAssignees(List<String> assignees) {
		// Null gives an empty string, and so does an empty list through joining.
		if (assignees == null) {
			return "";
		}
		return assignees.stream().map(UserActivityMapper::realName).collect(Collectors.joining(", "));
	}

	private static String translateActivity(UserActivity activity, Locale locale) {
		// Without all three ids no message key can be built, so the stored name is shown
		// untranslated. The bundle lookup also falls back to that name when the key has no
		// message.
		if (activity.getPackageId() == null || activity.getProcessDefId() == null || activity.getActivityDefId() == null) {
			return activity.getActivityName();
		}
		String key = XpdlKey.forPackage(activity.getPackageId()).forProcess(activity.getProcessDefId())
				.forActivity(activity.getActivityDefId()).getKey();
		return new I18Nxpdl(locale).getStringWithDefault(key, activity.getActivityName());
	}

	private static String realName(String userId) {
		// Asks the Shark user administration once per user; if the lookup fails, the raw user id
		// is shown instead of the export failing.
		try {
			return Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(userId);
		} catch (Exception e) {
			return userId;
		}
	}
}
