/*
 * Mutable holder of a user's names, a flag for whether an avatar exists and a background colour,
 * buildable or settable field by field.
 */
package com.valdador.pwfl.web.dto.administration.user;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class UserAvatarInfoDto {

	private String userName;
	private String fullName;
	private boolean hasAvatar;
	private String backgroundColor;
	
}
