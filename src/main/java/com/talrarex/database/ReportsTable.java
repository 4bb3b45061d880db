/*
 * JPA entity for one row of pm_reports. reportType chooses the report's source from the three
 * REPORT_TYPE values, and accessLevel holds one of the REPORT_ACCESS values. The database
 * generates the id.
 */
package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A report of a user: built on a search view (viewId), on an SQL view, or a JasperReports definition
 * (reportDefinitionPath). accessLevel is "public" or "private".
 */
@Entity
@Table(name = "pm_reports")
@Getter
@Setter
@NoArgsConstructor
public class ReportsTable {

	/**
	 * Values for reportType: a search view, an SQL view, or a JasperReports definition.
	 */
	public static final String REPORT_TYPE_VIEW = "view";
	public static final String REPORT_TYPE_SQL = "sql";
	public static final String REPORT_TYPE_JASPER = "jasper";

	/**
	 * Values for accessLevel.
	 */
	public static final String REPORT_ACCESS_PRIVATE = "private";
	public static final String REPORT_ACCESS_PUBLIC = "public";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "viewid")
	private Long viewId;

	@Column(name = "reportname")
	private String reportName;

	@Column(name = "reportdescr", length = 4000)
	private String reportDescr;

	@Column(name = "accesslevel")
	private String accessLevel;

	@Column(name = "username")
	private String userName;

	@Column(name = "showformonresult")
	private String showFormOnResult;

	@Column(name = "canfilterresult")
	private String canFilterResult;

	@Column(name = "reporttype")
	private String reportType;

	@Column(name = "reportdefinitionpath", length = 1000)
	private String reportDefinitionPath;

	/**
	 * Leaves reportType and reportDefinitionPath null, so SQL and JasperReports reports need their
	 * setters called before they are saved. The id is left for the database.
	 */
	public ReportsTable(Long viewId, String reportName, String reportDescr, String accessLevel, String userName,
			String showFormOnResult, String canFilterResult) {
		this.viewId = viewId;
		this.reportName = reportName;
		this.reportDescr = reportDescr;
		this.accessLevel = accessLevel;
		this.userName = userName;
		this.showFormOnResult = showFormOnResult;
		this.canFilterResult = canFilterResult;
	}
}
