/*
 * JPA entity for one index of a document class, holding its type, order, allowed values and text
 * patterns; its id also names its column in the class's index table.
 */
package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An index of a document class; its values are in the column idx000<id> of the class's
 * pm_idx000<classId> table.
 */
@Entity
@Table(name = "pm_docclass_indexes")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassIndex {

	/**
	 * Assigned by the database on insert; getColumnName depends on it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "description")
	private String description;

	@Enumerated(EnumType.STRING)
	@Column(name = "type")
	private IndexType type;

	/**
	 * Position among the class's indexes, which the service keeps 1-based when indexes are added
	 * or moved.
	 */
	@Column(name = "order_id")
	private Long orderId;

	/** Allowed values of a list index, one a line. */
	@Column(name = "index_values", length = 4000)
	private String values;

	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	/**
	 * Patterns are saved and deleted with the index, and a pattern removed from the list is
	 * deleted as an orphan; they are loaded eagerly with a separate select.
	 */
	@Builder.Default
	@OneToMany(mappedBy = "index", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private List<IndexPattern> patterns = new ArrayList<>();

	/**
	 * Not persisted.
	 */
	@Transient
	private String translatedName;

	@Transient
	private String translatedDescription;

	/** Column of this index in the class's index table. */
	public String getColumnName() {
		// Example: id 17 gives idx00017.
		return "idx000" + id;
	}
}
