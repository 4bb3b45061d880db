/*
 * Maps one row of pm_docclass_association_indexes: a parent-class index paired with a child-class
 * index, owned by a DocumentClassAssociation whose list cascades saves and removals to it.
 */
package com.valdador.pwfl.administration.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.pwfl.archive.DocumentClassIndex;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A pair of indexes (parent class, child class) whose equal values link documents.
 */
@Entity
@Table(name = "pm_docclass_association_indexes")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssociatedIndexes {

	/**
	 * Identity column, so the database assigns the key on insert and it stays null until the row
	 * is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Both indexes are fetched eagerly with the pair.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "parent_indexid")
	private DocumentClassIndex parentIndex;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "child_indexid")
	private DocumentClassIndex childIndex;

	/**
	 * Owning side of the association's associatedIndexes list; hidden from JSON so serializing an
	 * association does not lead back from each pair to the association again.
	 */
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "associationid")
	private DocumentClassAssociation documentClassAssociation;
}
