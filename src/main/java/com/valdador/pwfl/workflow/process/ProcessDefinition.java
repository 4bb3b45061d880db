package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.Immutable;

/**
 * A process definition loaded into the workflow engine (its table processdefinitions); read only.
 */
@Entity
@Immutable
@Table(name = "processdefinitions")
@Getter
@NoArgsConstructor
public class ProcessDefinition {

	@Id
	@Column(name = "objectid")
	private Long objectId;

	/** Unique name of the definition in the engine. */
	@Column(name = "name")
	private String name;

	@Column(name = "packageid")
	private String packageId;

	@Column(name = "processdefinitionid")
	private String processDefinitionId;

	@Column(name = "processdefinitioncreated")
	private Long created;

	@Column(name = "processdefinitionversion")
	private String version;
}
