package com.talrarex.database.documentViews;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
 * A document view of a process: which documents (class, name pattern, newest first, how many) are
 * shown for a task (or every task) and a user (or everybody), and where.
 */
@Entity
@Table(name = "pm_document_views")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentViewsTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "document_view_name")
	private String document_view_name;

	@Column(name = "document_view_desc", length = 2000)
	private String document_view_desc;

	@Column(name = "proc_def_id")
	private String proc_def_id;

	/** Null for every task of the process. */
	@Column(name = "task_def_id")
	private String task_def_id;

	/** Null for every user. */
	@Column(name = "user_id")
	private String user_id;

	/** Null for every document class. */
	@Column(name = "doc_class_id")
	private Long doc_class_id;

	@Column(name = "is_descending")
	private Boolean is_descending;

	@Column(name = "amount")
	private Integer amount;

	/** Pattern that the names of the shown files match. */
	@Column(name = "regex", length = 2000)
	private String regex;

	@Enumerated(EnumType.STRING)
	@Column(name = "show_on")
	private DocumentViewDisplayLocation showOn;

	@Column(name = "display_by_office365")
	private Boolean displayByOffice365;

	/** A view without id; null values leave a field out of a search by example. */
	public DocumentViewsTable(String document_view_name, String document_view_desc, String proc_def_id, String task_def_id, String user_id,
			Long doc_class_id, Boolean is_descending, Integer amount, String regex, DocumentViewDisplayLocation showOn) {
		this.document_view_name = document_view_name;
		this.document_view_desc = document_view_desc;
		this.proc_def_id = proc_def_id;
		this.task_def_id = task_def_id;
		this.user_id = user_id;
		this.doc_class_id = doc_class_id;
		this.is_descending = is_descending;
		this.amount = amount;
		this.regex = regex;
		this.showOn = showOn;
	}
}
