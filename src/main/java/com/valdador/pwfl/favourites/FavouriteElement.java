package com.valdador.pwfl.favourites;

import com.valdador.pwfl.favourites.support.model.DisplayNameMode;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * One favourite of a set (pm_favourites_elements): the favourite's type (a FavouriteHandler's), its parameter
 * (for example a link's address), its name, whether a count is shown and its position in the set.
 */
@Entity
@Table(name = "pm_favourites_elements")
@Getter
@Setter
public class FavouriteElement {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "set_id", nullable = false)
	private FavouritesSet set;

	@Column(name = "name")
	private String name;

	@Column(name = "type", nullable = false)
	private String type;

	@Column(name = "parameter", length = 4000)
	private String parameter;

	@Column(name = "counted")
	private boolean counted;

	@Enumerated(EnumType.STRING)
	@Column(name = "display_name_mode")
	private DisplayNameMode displayNameMode;

	@Column(name = "position")
	private Integer position;
}
