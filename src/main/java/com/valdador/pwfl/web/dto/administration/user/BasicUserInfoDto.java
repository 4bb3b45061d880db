/*
 * Read-only snapshot of a user's identity and name fields, filled only through the builder since
 * no setters are generated.
 */
package com.valdador.pwfl.web.dto.administration.user;

import com.valdador.pwfl.administration.user.User;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class BasicUserInfoDto {
	private Long objectId;
	private String userName;
	private String firstName;
	private String lastName;
	private String fullName;

	/**
	 * Copies five fields straight from the entity; a null user throws NullPointerException on the
	 * first getter call.
	 */
	public static BasicUserInfoDto fromEntity(User user) {
		return BasicUserInfoDto.builder()
			.objectId(user.getObjectId())
			.userName(user.getUserName())
			.firstName(user.getFirstName())
			.lastName(user.getLastName())
			.fullName(user.getFullName())
			.build();
	}
	
}
