package com.talrarex.util;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One line of the work statistics: a user, process or task with its closed, open and all counts and its
 * working times (shortest, longest, average, total; "n/a" when none), for one period (m_dDate) when the
 * statistics are per period.
 */
@Getter
@Setter
public class StatsVariable {

	private String m_sProcessName;
	private String m_sTaskName;
	private String m_sUserName;
	private String m_sMinTime;
	private String m_sMaxTime;
	private String m_sAvgTime;
	private String m_sTotalTime;
	private int m_iCloseCnt;
	private int m_iOpenCnt;
	private int m_iAllCnt;
	private Date m_dDate;
}
