package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The older, read-only view of a document class (table pm_docclasses, as DocumentClass).
 */
@Entity
@Table(name = "pm_docclasses")
@org.hibernate.annotations.Immutable
@Getter
@Setter
@NoArgsConstructor
public class DocClassTable {

	@Id
	private Long id;

	@Column(name = "name", insertable = false, updatable = false)
	private String docClassName;

	@Column(name = "directoryid", insertable = false, updatable = false)
	private Long docClassDirectoryId;

	/** The name of the class's directory, filled in by the lists that show it. */
	@Transient
	private String docClassDirectoryName;

	@Column(name = "index_path", insertable = false, updatable = false)
	private String docClassIndexPath;

	@Column(name = "order_id", insertable = false, updatable = false)
	private Long orderId;
}
