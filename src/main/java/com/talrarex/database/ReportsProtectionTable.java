/*
 * JPA entity for one row of pm_reportsprotection, granting access to one report to one user or
 * group. The database generates the id.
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
 * A share of a report with a user or (isGroup "true") a group.
 */
@Entity
@Table(name = "pm_reportsprotection")
@Getter
@Setter
@NoArgsConstructor
public class ReportsProtectionTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Stored as text, while ReportsTable's id is a Long.
	 */
	@Column(name = "reportid")
	private String reportId;

	@Column(name = "shareuserid")
	private String shareUserId;

	/**
	 * A string flag rather than a boolean; any value other than "true" marks a single user.
	 */
	@Column(name = "isgroup")
	private String isGroup;

	public ReportsProtectionTable(String reportId, String shareUserId, String isGroup) {
		this.reportId = reportId;
		this.shareUserId = shareUserId;
		this.isGroup = isGroup;
	}
}
