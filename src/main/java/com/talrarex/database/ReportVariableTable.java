/*
 * JPA entity for one row of pm_reportvariables. Each row belongs to a report through reportId and
 * stores its flags, position and aggregate settings as plain strings. The meaning of name,
 * viewname and sortType changes for JasperReports reports.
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
 * One column (or, for JasperReports, one parameter: name = id, viewname = label, sortType = type) of a report,
 * with its sort, position and aggregates.
 */
@Entity
@Table(name = "pm_reportvariables")
@Getter
@Setter
@NoArgsConstructor
public class ReportVariableTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The report's id is stored as text here, while ReportsTable keeps its id as a Long.
	 */
	@Column(name = "reportid")
	private String reportId;

	@Column(name = "name")
	private String name;

	@Column(name = "viewname")
	private String viewname;

	@Column(name = "sorttype")
	private String sortType;

	/**
	 * Held as text, not as a number.
	 */
	@Column(name = "position")
	private String position;

	@Column(name = "active")
	private String active;

	@Column(name = "grouped")
	private String grouped;

	@Column(name = "sumvalue")
	private String sum;

	@Column(name = "avgvalue")
	private String avg;

	@Column(name = "minvalue")
	private String min;

	@Column(name = "maxvalue")
	private String max;

	@Column(name = "countvalue")
	private String count;

	/**
	 * All twelve parameters are Strings taken by position, so passing two of them in swapped order
	 * still compiles. The id is left null for the database to generate.
	 */
	public ReportVariableTable(String reportId, String name, String viewname, String sortType, String position,
			String active, String grouped, String sum, String avg, String min, String max, String count) {
		this.reportId = reportId;
		this.name = name;
		this.viewname = viewname;
		this.sortType = sortType;
		this.position = position;
		this.active = active;
		this.grouped = grouped;
		this.sum = sum;
		this.avg = avg;
		this.min = min;
		this.max = max;
		this.count = count;
	}
}
