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
 * An index of a document set; type is the text form of an IndexType.
 */
@Entity
@Table(name = "pm_link_indexes")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LinkIndex {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "description")
	private String description;

	@Column(name = "type")
	private String type;

	/** Allowed values of a list index, one a line. */
	@Column(name = "index_values", length = 4000)
	private String values;

	@Column(name = "index_order")
	private Long order;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "linkid")
	private Link link;

	@Builder.Default
	@OneToMany(mappedBy = "linkIndex", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<LinkConnection> connections = new HashSet<>();

	/** The IndexType name of this index's type. */
	public String getIndexTypeName() {
		return IndexType.getType(type).name();
	}
}
