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
 * One element of an operation panel: its type ("view", "report", "docclass", "link"...), the id of the object
 * (value), its shown name and position, and whether the panel shows the number of its items (isCount).
 */
@Entity
@Table(name = "pm_operationpanelparameters")
@Getter
@Setter
@NoArgsConstructor
public class OperationPanelParametersTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "panelid")
	private Long panelId;

	@Column(name = "type")
	private String type;

	@Column(name = "value")
	private String value;

	@Column(name = "name")
	private String name;

	@Column(name = "position")
	private Long position;

	@Column(name = "iscount")
	private Boolean isCount;

	public OperationPanelParametersTable(Long id, Long panelId, String type, String value, String name, Long position) {
		this.id = id;
		this.panelId = panelId;
		this.type = type;
		this.value = value;
		this.name = name;
		this.position = position;
	}
}
