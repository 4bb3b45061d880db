package com.talrarex.database.operationPanel;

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
 * An operation panel (start page of views, reports, classes...) of a user or (isGroup "true") a group.
 */
@Entity
@Table(name = "pm_operationpanel")
@Getter
@Setter
@NoArgsConstructor
public class OperationPanelTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name")
	private String name;

	@Column(name = "userid")
	private String userId;

	@Column(name = "isgroup")
	private String isGroup;

	@Column(name = "description")
	private String description;
}
