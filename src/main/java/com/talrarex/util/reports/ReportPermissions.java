package com.talrarex.util.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Who may use a report.
 */
public class ReportPermissions {

	private static final Logger log = Logger.getLogger(ReportPermissions.class);

	private ReportPermissions() {
	}

	/**
	 * Without a report id: whether the user may define reports (full reports right). With one: whether the report
	 * is one the user sees - an own report or one shared with the user or a group of the user.
	 */
	public static boolean reportPermissions(String userName, String reportId) {
		if (StringUtils.isBlank(userName)) {
			return false;
		}
		if (StringUtils.isBlank(reportId)) {
			try {
				String right = RightTreeBuilder.builder().system().reports().build();
				return Authorization.checkRight(right, userName, false, false) == Authorization.FULL;
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
				return false;
			}
		}
		DBManagement dbm = new DBManagement();
		for (String type : new String[] { ReportsTable.REPORT_ACCESS_PRIVATE, ReportsTable.REPORT_ACCESS_PUBLIC }) {
			for (ReportsTable report : dbm.GetAllReportsForUserWithType(userName, type)) {
				if (reportId.trim().equals(String.valueOf(report.getId()))) {
					return true;
				}
			}
		}
		return false;
	}
}
