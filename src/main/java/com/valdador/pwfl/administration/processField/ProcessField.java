package com.valdador.pwfl.administration.processField;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A process variable shown among the fields of a process definition, or of one of its activities
 * (activityDefId null for the process level), at the given position.
 */
@Entity
@Table(name = "pm_processfields")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessField {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "processdefid", nullable = false)
	private String processDefId;

	@Column(name = "activitydefid")
	private String activityDefId;

	@Column(name = "variableid", nullable = false)
	private String variableId;

	@Column(name = "position")
	private Integer position;
}
