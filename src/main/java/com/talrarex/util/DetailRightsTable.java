package com.talrarex.util;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the detail rights list: who (user or group) holds which rights, from when until when, and a description.
 */
@Getter
@Setter
public class DetailRightsTable {

	private long id;
	private String m_sUserName;
	private Date m_dDateFrom;
	private Date m_dDateTo;
	private String m_sRights;
	private boolean m_bIsGroup;
	private String m_sDescription;

	public DetailRightsTable(long id, String userName, Date dateFrom, Date dateTo, String rights, boolean isGroup,
			String description) {
		this.id = id;
		m_sUserName = userName;
		m_dDateFrom = dateFrom;
		m_dDateTo = dateTo;
		m_sRights = rights;
		m_bIsGroup = isGroup;
		m_sDescription = description;
	}
}
