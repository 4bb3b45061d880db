/*
 * Holds a favourite element's id, name, type, parameter, counted flag, display-name mode and
 * position as mutable fields for the web layer. It is filled either through the Lombok builder and
 * constructors or by copying from a FavouriteElement.
 */
package com.valdador.pwfl.web.dto.favourites;

import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class FavouritesElementDto {

    private Long id;
    private String name;
    private String type;
    private String parameter;
    private boolean counted;
    private DisplayNameMode displayNameMode;
    private Integer position;

    /**
     * Copies all seven fields directly from the element, so a null element fails on the first
     * getter call. Only counted is primitive; the other fields can hold null.
     */
    public FavouritesElementDto(FavouriteElement favouriteElement) {
        this.id = favouriteElement.getId();
        this.name = favouriteElement.getName();
        this.type = favouriteElement.getType();
        this.parameter = favouriteElement.getParameter();
        this.counted = favouriteElement.isCounted();
        this.displayNameMode = favouriteElement.getDisplayNameMode();
        this.position = favouriteElement.getPosition();
    }
}
