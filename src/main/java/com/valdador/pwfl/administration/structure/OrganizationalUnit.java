/*
 * JPA entity for an organisational unit in a tree. Each unit points to its parent through
 * higher_org_unit_id, and subOus is the inverse side of that link, so the parent column stored on
 * the child is what defines the tree. A unit also refers to the position whose holder directs it.
 */
package com.valdador.pwfl.administration.structure;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An organisational unit: a node of the unit tree, directed by the holder of its director position.
 */
@Entity
@Table(name = "pm_organizational_units")
@Getter
@Setter
@NoArgsConstructor
public class OrganizationalUnit {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "symbol", nullable = false, unique = true)
	private String symbol;

	@ManyToOne
	@JoinColumn(name = "higher_org_unit_id")
	private OrganizationalUnit higherOrganizationalUnit;

	@ManyToOne
	@JoinColumn(name = "director_position_id")
	private Position directorPosition;

	/**
	 * Changing only this set writes nothing; set higherOrganizationalUnit on the child to move it.
	 */
	@OneToMany(mappedBy = "higherOrganizationalUnit")
	private Set<OrganizationalUnit> subOus = new HashSet<>();

	/**
	 * Both columns are non-null and symbol is unique, so saving a unit with a duplicate symbol
	 * fails.
	 */
	public OrganizationalUnit(String name, String symbol) {
		this.name = name;
		this.symbol = symbol;
	}
}
