/*
 * JPA entity for a position in a hierarchy of positions, attached to one organisational unit and
 * to at most one user through a single user_id column. Roles are linked through the
 * pm_position_roles join table and loaded eagerly with separate selects batched for up to 50
 * positions. subPositions and directoredUnits are inverse sides that mirror higherPosition and
 * OrganizationalUnit.directorPosition, and they are stored only through those fields.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.user.User;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A position of the organisation structure, held by at most one user. Its roles say which process participants
 * the holder plays.
 */
@Entity
@Table(name = "pm_positions")
@Getter
@Setter
@NoArgsConstructor
public class Position {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "symbol", nullable = false, unique = true)
	private String symbol;

	@ManyToOne
	@JoinColumn(name = "higher_position_id")
	private Position higherPosition;

	@ManyToOne
	@JoinColumn(name = "org_unit_id")
	private OrganizationalUnit organizationalUnit;

	/**
	 * Many positions may refer to the same user, because the mapping itself places no limit on
	 * that.
	 */
	@ManyToOne
	@JoinColumn(name = "user_id")
	private User user;

	// Loaded with the position: the lists and DTOs read them after the transaction.
	@ManyToMany(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@BatchSize(size = 50)
	@JoinTable(name = "pm_position_roles", joinColumns = @JoinColumn(name = "position_id"), inverseJoinColumns = @JoinColumn(name = "role_id"))
	private Set<Role> roles = new HashSet<>();

	@OneToMany(mappedBy = "higherPosition")
	private Set<Position> subPositions = new HashSet<>();

	@OneToMany(mappedBy = "directorPosition")
	private Set<OrganizationalUnit> directoredUnits = new HashSet<>();

	/**
	 * Only name and symbol are set; both are non-null columns and symbol is unique, so a duplicate
	 * symbol fails on save.
	 */
	public Position(String name, String symbol) {
		this.name = name;
		this.symbol = symbol;
	}
}
