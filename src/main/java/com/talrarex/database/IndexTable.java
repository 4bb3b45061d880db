package com.talrarex.database;

import com.valdador.pwfl.archive.IndexType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The older, read-only view of a document-class index (table pm_docclass_indexes, as
 * DocumentClassIndex); the default value is only carried to the forms.
 */
@Entity
@Table(name = "pm_docclass_indexes")
@org.hibernate.annotations.Immutable
@Getter
@Setter
@NoArgsConstructor
public class IndexTable {

	@Id
	private Long id;

	@Column(name = "docclassid", insertable = false, updatable = false)
	private Long docclassId;

	@Column(name = "name", insertable = false, updatable = false)
	private String indexName;

	@Column(name = "description", insertable = false, updatable = false)
	private String indexDescription;

	/** The IndexType name as DocumentClassIndex stores it. */
	@Column(name = "type", insertable = false, updatable = false)
	private String type;

	@Column(name = "order_id", insertable = false, updatable = false)
	private Long orderId;

	@Column(name = "index_values", length = 4000, insertable = false, updatable = false)
	private String indexValues;

	@Transient
	private String indexDefaultValue;

	/** The text form of the type: "string", "integer", "date", ... */
	public String getIndexType() {
		return IndexType.getType(type).toString();
	}

	/** The allowed values of a list index, one a line; empty for other indexes. */
	public String[] getValues() {
		if (indexValues == null || indexValues.trim().isEmpty()) {
			return new String[0];
		}
		return indexValues.split("\r\n|[\n\r]");
	}
}
