/*
 * Turns a stored DelegatedActivity into the DelegatedActivityDto that the web layer shows, adding
 * the real name for its user id by asking the Shark engine's user-group administration.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import org.enhydra.shark.Shark;
import org.springframework.stereotype.Component;

@Component
public class DelegatedActivityDtoConverter {

	public DelegatedActivityDto convertToDto(DelegatedActivity delegatedActivity) {
		DelegatedActivityDto dto = new DelegatedActivityDto();
		dto.setId(delegatedActivity.getId());
		dto.setActivityId(delegatedActivity.getActivityId());
		dto.setUserId(delegatedActivity.getUserId());
		dto.setUserRealName(realName(delegatedActivity.getUserId()));
		dto.setDelegatedUser(delegatedActivity.getDelegatedUser());
		// A null transfer type stays null; otherwise the enum constant's name() is sent as text.
		dto.setTransferType(delegatedActivity.getTransferType() == null ? null : delegatedActivity.getTransferType().name());
		return dto;
	}

	private static String realName(String userId) {
		if (userId == null) {
			return null;
		}
		try {
			// Any exception from the engine lookup falls back to the login itself, so a non-null
			// user id always yields some name text.
			return Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(userId);
		} catch (Exception e) {
			return userId;
		}
	}
}
