package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A kind of user information: its constant and its translated text.
 */
@Data
@NoArgsConstructor
public class UserInfoTypeDto {

	private String value;
	private String text;

	public static UserInfoTypeDto from(UserInfoType type) {
		UserInfoTypeDto dto = new UserInfoTypeDto();
		dto.setValue(type.name());
		return dto;
	}
}
