/*
 * Maps a user's favourites set. Its elements are owned by the set, so saving, merging or deleting
 * the set does the same to the elements through the cascade.
 */
package com.valdador.pwfl.favourites;

import com.valdador.pwfl.administration.user.User;

import java.util.ArrayList;
import java.util.List;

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
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's named set of favourites (pm_favourites_sets) with its elements.
 */
@Entity
@Table(name = "pm_favourites_sets")
@Getter
@Setter
public class FavouritesSet {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "description", length = 4000)
	private String description;

	/**
	 * Loaded with the set; the column must not be null, so each set has a user.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "user_id", nullable = false)
	private User user;

	/**
	 * Removing an element from this list deletes its row at flush;
	 * FavouritesService.updateFavourites relies on this. Elements are loaded with a separate
	 * select and ordered by position.
	 */
	@OneToMany(mappedBy = "set", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@OrderBy("position")
	private List<FavouriteElement> elements = new ArrayList<>();

	/**
	 * Used by the persistence provider only.
	 */
	protected FavouritesSet() {
	}

	/**
	 * The new set has no elements. Its id stays null until it is saved, when the identity column
	 * assigns it.
	 */
	public FavouritesSet(String name, String description, User user) {
		this.name = name;
		this.description = description;
		this.user = user;
	}
}
