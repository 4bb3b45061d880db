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
 * The older view of a document-class protection (table pm_docclass_cond_protections, as
 * DocumentProtection): a condition of a user's or group's right, or (protector set) the
 * interface that protects the class.
 */
@Entity
@Table(name = "pm_docclass_cond_protections")
@Getter
@Setter
@NoArgsConstructor
public class DocClassConditionProtectionTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "docclassid")
	private Long docclassId;

	@Column(name = "username")
	private String userName;

	@Column(name = "isgroup")
	private String isGroup;

	@Column(name = "condition_type")
	private String conditionType;

	@Column(name = "condition", length = 4000)
	private String condition;

	@Column(name = "protector")
	private String protector;

	public DocClassConditionProtectionTable(String docclassId, String userName, String isGroup, String conditionType, String condition) {
		this.docclassId = Long.valueOf(docclassId);
		this.userName = userName;
		this.isGroup = isGroup;
		this.conditionType = conditionType;
		this.condition = condition;
	}

	/** An interface protection of the class. */
	public DocClassConditionProtectionTable(String docclassId, String protector) {
		this.docclassId = Long.valueOf(docclassId);
		this.protector = protector;
	}
}
