/*
 * JPA entity for one row of pm_reportlistvariablevalues. Each row ties a value id and its display
 * text to a report variable through reportVariableId. The id is generated by the database.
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
 * One option (id and shown text) of a list parameter of a JasperReports report.
 */
@Entity
@Table(name = "pm_reportlistvariablevalues")
@Getter
@Setter
@NoArgsConstructor
public class ReportListVariableValueTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "reportvariableid")
	private Long reportVariableId;

	@Column(name = "valueid")
	private String valueId;

	@Column(name = "valuedisplay")
	private String valueDisplay;

	/**
	 * Takes a primitive long, so a row built here always has a non-null reportVariableId. The id
	 * stays null until insert.
	 */
	public ReportListVariableValueTable(long reportVariableId, String valueId, String valueDisplay) {
		this.reportVariableId = reportVariableId;
		this.valueId = valueId;
		this.valueDisplay = valueDisplay;
	}
}
