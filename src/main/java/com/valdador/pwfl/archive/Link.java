/*
 * Maps a document set to pm_links; its own indexes and its connections to document-class indexes
 * belong to the set and are saved, updated and deleted with it.
 */
package com.valdador.pwfl.archive;

import java.util.HashSet;
import java.util.Set;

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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document set: indexes of its own, each connected to indexes of document classes, so that one
 * search finds documents of several classes.
 */
@Entity
@Table(name = "pm_links")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Link {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "description")
	private String description;

	@Column(name = "icon_name")
	private String iconName;

	@Column(name = "icon_color")
	private String iconColor;

	/**
	 * Removing an index from this set deletes its row; Builder.Default keeps sets made by the
	 * builder empty rather than null.
	 */
	@Builder.Default
	@OneToMany(mappedBy = "link", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<LinkIndex> indexes = new HashSet<>();

	/**
	 * Connections behave the same way: they cascade from the set and orphans are deleted.
	 */
	@Builder.Default
	@OneToMany(mappedBy = "link", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<LinkConnection> connections = new HashSet<>();
}
