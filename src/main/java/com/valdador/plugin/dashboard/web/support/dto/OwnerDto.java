/*
 * Carries a dashboard owner's object id, user name and full name to the page.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.pwfl.administration.user.User;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The owner of a dashboard.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OwnerDto {

	private Long id;
	private String userName;
	private String fullName;

	/**
	 * @return null for no user
	 */
	public static OwnerDto create(User user) {
		// The three values are copied when the DTO is made and do not follow later changes of the
		// user.
		return user == null ? null : new OwnerDto(user.getObjectId(), user.getUserName(), user.getFullName());
	}
}
