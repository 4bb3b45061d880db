package com.talrarex.util;

import com.valdador.pwfl.administration.user.User;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of a user list: the user's names, number, e-mail, groups and positions (joined texts), whether the
 * user is active, and a value the list passes on to its links (a destination field or a group id).
 */
@Getter
@Setter
public class UserInfo {

	private String m_sUserName;
	private String m_sUserFirstName;
	private String m_sUserLastName;
	private String m_sUserNumber;
	private String m_sUserEmail;
	private String m_sUserGroups;
	private String m_sUserPosition;
	private String m_sSpecialValue;
	private boolean active = true;

	/** The user's name, first and last name, number, e-mail and active state. */
	public static UserInfo fromEntity(User user) {
		UserInfo info = new UserInfo();
		info.setM_sUserName(user.getUserName());
		info.setM_sUserFirstName(user.getFirstName());
		info.setM_sUserLastName(user.getLastName());
		info.setM_sUserNumber(user.getNumber());
		info.setM_sUserEmail(user.getEmail());
		info.setActive(Boolean.TRUE.equals(user.isActive()));
		return info;
	}
}
