package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of a group list: the group's name, description and subgroups, and a value the list passes on to its
 * links (a user id or a destination group).
 */
@Getter
@Setter
public class GroupInfo {

	private String m_sGroupName;
	private String m_sGroupDescription;
	private String m_sSubGroups;
	private String m_sSpecialValue;
}
