/*
 * Turns favourites sets and their elements into the editor's read models, and turns an edited
 * favourite back into an element. The collection overload of convertSet maps each set through the
 * single-set overload. That overload fills the set's favourites through convert, so each set's
 * list comes out ordered by position. The reverse convert copies the edited values but leaves the
 * element's set for the caller to assign.
 */
package com.valdador.pwfl.favourites.util;

import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouritesRegistry;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.support.model.FavouriteModel;
import com.valdador.pwfl.favourites.support.model.FavouritesSetModel;
import com.valdador.pwfl.favourites.support.model.UpdateFavouriteModel;
import com.valdador.pwfl.favourites.view.Definition;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Conversions between favourites and the editor's models.
 */
public final class ModelConvertUtils {

	private ModelConvertUtils() {
	}

	public static List<FavouritesSetModel> convertSet(Collection<FavouritesSet> sets, FavouritesRegistry registry) {
		return sets.stream().map(set -> convertSet(set, registry)).collect(Collectors.toList());
	}

	public static FavouritesSetModel convertSet(FavouritesSet set, FavouritesRegistry registry) {
		FavouritesSetModel model = new FavouritesSetModel();
		model.setId(set.getId());
		model.setName(set.getName());
		model.setDescription(set.getDescription());
		model.setFavourites(convert(set.getElements(), registry));
		return model;
	}

	/**
	 * @return the favourites by position
	 */
	public static List<FavouriteModel> convert(Collection<FavouriteElement> elements, FavouritesRegistry registry) {
		// Sorts by position with null positions last, e.g. positions 2, null, 1 give 1, 2, null.
		// Elements without a set get a null set id.
		return elements.stream()
				.sorted(Comparator.comparing(FavouriteElement::getPosition, Comparator.nullsLast(Comparator.naturalOrder())))
				.map(element -> {
					// When the registry has no definition for this type and parameter, the raw
					// type stands in as typeDescription.
					Definition definition = registry.getDefinition(element.getType(), element.getParameter());
					return FavouriteModel.builder()
							.id(element.getId())
							.set(element.getSet() != null ? element.getSet().getId() : null)
							.name(element.getName())
							.type(element.getType())
							.typeDescription(definition != null ? definition.getTypeDescription() : element.getType())
							.parameter(element.getParameter())
							.counted(element.isCounted())
							.displayNameMode(element.getDisplayNameMode())
							.position(element.getPosition())
							.build();
				})
				.collect(Collectors.toList());
	}

	/**
	 * @return a new element with the model's values (its set is not set)
	 */
	public static FavouriteElement convert(UpdateFavouriteModel model) {
		FavouriteElement element = new FavouriteElement();
		element.setId(model.getId());
		element.setName(model.getName());
		element.setType(model.getType());
		element.setParameter(model.getParameter());
		element.setCounted(model.isCounted());
		// A missing display mode becomes DisplayNameMode.DEFAULT, so the element always gets one.
		// The position may stay null, and convert then sorts such elements last.
		element.setDisplayNameMode(model.getDisplayNameMode() != null ? model.getDisplayNameMode() : DisplayNameMode.DEFAULT);
		element.setPosition(model.getPosition());
		return element;
	}
}
