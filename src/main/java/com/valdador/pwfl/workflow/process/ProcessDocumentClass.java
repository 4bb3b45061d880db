/*
 * JPA entity for one row of pm_processdocclasses, linking a process definition id to a
 * DocumentClass.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.archive.DocumentClass;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document class assigned to a process type (process definition).
 */
@Entity
@Table(name = "pm_processdocclasses")
@Getter
@Setter
@NoArgsConstructor
public class ProcessDocumentClass {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The definition is kept as a plain id string, not as a relation to ProcessDefinition;
	 * nullable=false marks it as required.
	 */
	@Column(name = "processdefid", nullable = false)
	private String processDefId;

	/**
	 * Eager fetching loads the document class together with every link, so it is usable after the
	 * session ends.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "docclassid", nullable = false)
	private DocumentClass docclass;

	/**
	 * Constructor for a new link; the id stays null until the database assigns it.
	 */
	public ProcessDocumentClass(String processDefId, DocumentClass docclass) {
		this.processDefId = processDefId;
		this.docclass = docclass;
	}
}
