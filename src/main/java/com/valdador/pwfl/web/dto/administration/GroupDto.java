/*
 * Carries a user group to the JSON API, built by fromDomain from a UserGroup.
 */
package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.user.UserGroup;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user group for the JSON API: its id, name and description.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GroupDto {

	private Long id;
	private String name;
	private String description;

	/**
	 * The DTO's id is the group's object id, so clients refer to the group by that value.
	 */
	public static GroupDto fromDomain(UserGroup group) {
		return GroupDto.builder()
				.id(group.getObjectId())
				.name(group.getName())
				.description(group.getDescription())
				.build();
	}
}
