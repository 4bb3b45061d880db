/*
 * Maps one row of pm_docclass_association_displayed: a child-class index and its position, owned
 * by a DocumentClassAssociation that loads these rows sorted by ordinalNumber and cascades changes
 * to them.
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
 * An index of the child class shown, at its ordinal position, in the list of associated
 * documents.
 */
@Entity
@Table(name = "pm_docclass_association_displayed")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DisplayedIndex {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "indexid")
	private DocumentClassIndex index;

	/**
	 * Sort key of the association's displayedChildIndexes; nothing here keeps positions unique or
	 * contiguous.
	 */
	@Column(name = "ordinal_number")
	private Integer ordinalNumber;

	/**
	 * Back reference that writes associationid; hidden from JSON so serializing the association
	 * does not cycle through its rows.
	 */
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "associationid")
	private DocumentClassAssociation documentClassAssociation;
}
