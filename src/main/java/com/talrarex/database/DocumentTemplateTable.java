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
 * A document template (a Word file on the server) that tasks of a process definition may fill in.
 */
@Entity
@Table(name = "pm_document_templates")
@Getter
@Setter
@NoArgsConstructor
public class DocumentTemplateTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "templatename")
	private String templateName;

	@Column(name = "templatepath", length = 2000)
	private String templatePath;

	/** Id of the process definition. */
	@Column(name = "processid")
	private String processId;

	public DocumentTemplateTable(String templateName, String templatePath, String processId) {
		this.templateName = templateName;
		this.templatePath = templatePath;
		this.processId = processId;
	}
}
