/*
 * Maps pm_docclass_associations, one row per parent and child class pair, owning its index pairs
 * and its displayed child indexes. Both child lists are mapped by their documentClassAssociation
 * field, cascade every operation and remove orphans, so dropping an element from a list deletes
 * its row on flush. An element added to a list needs its back reference set to this association,
 * since that field writes the foreign key.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.archive.DocumentClass;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.OrderBy;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Associates a parent and a child document class: documents are linked when the paired indexes
 * hold equal values (a value may list several, split by the separator).
 */
@Entity
@Table(name = "pm_docclass_associations")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassAssociation {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "parent_docclassid")
	private DocumentClass parentClass;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "child_docclassid")
	private DocumentClass childClass;

	/**
	 * Stored as given; nothing here checks that it is non-empty.
	 */
	@Column(name = "separator")
	private String separator;

	/**
	 * Builder.Default keeps the empty list for builder-made instances, which would otherwise hold
	 * null.
	 */
	@Builder.Default
	@OneToMany(mappedBy = "documentClassAssociation", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private List<AssociatedIndexes> associatedIndexes = new ArrayList<>();

	/**
	 * Sorted by ordinalNumber when loaded; FetchMode.SELECT loads it by its own query rather than
	 * by a join next to the other eager list.
	 */
	@Builder.Default
	@OrderBy("ordinalNumber")
	@OneToMany(mappedBy = "documentClassAssociation", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private List<DisplayedIndex> displayedChildIndexes = new ArrayList<>();
}
