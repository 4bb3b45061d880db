/*
 * Builds one display row for a favourite. Its text, icon, colour and action come from a
 * FavouritesRenderer, and the element itself is copied into a nested FavouritesElementDto.
 */
package com.valdador.pwfl.web.dto.favourites;

import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Objects;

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
public class FavouritesRowDto {

    private String name;
    private String type;
    private String description;

    private String icon;
    private String tileColor;

    private String action;

    private FavouritesElementDto favouritesElementDto;

    /**
     * The render methods take no arguments, so the caller must pass a renderer that matches this
     * element.
     */
    public FavouritesRowDto(FavouriteElement favouriteElement, FavouritesRenderer renderer) {
        this.name = renderer.renderName();
        this.type = renderer.renderType();

        this.description = renderer.renderDescription();
        // renderIcon and renderTileColor are each called twice, once for the null check and once
        // for the value. A null result falls back to the STAR icon code or the BLUE colour code.
        this.icon = Objects.isNull(renderer.renderIcon()) ? DivanteIcon.STAR.getCode() : renderer.renderIcon();
        this.tileColor = Objects.isNull(renderer.renderTileColor()) ? DivanteColor.BLUE.getCode() : renderer.renderTileColor();
        this.action = renderer.renderAction();
        this.favouritesElementDto = new FavouritesElementDto(favouriteElement);
    }
}
