/*
 * Maps one row of pm_link_connections, tying a document-set index to a document-class index, with
 * the set and the class stored alongside.
 */
package com.valdador.pwfl.archive;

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
 * Connects an index of a document set with an index of a document class.
 */
@Entity
@Table(name = "pm_link_connections")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LinkConnection {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owning side of Link.connections; all four references load lazily, so reading them needs an
	 * open session.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "linkid")
	private Link link;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "link_indexid")
	private LinkIndex linkIndex;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "docclass_indexid")
	private DocumentClassIndex documentClassIndex;
}
