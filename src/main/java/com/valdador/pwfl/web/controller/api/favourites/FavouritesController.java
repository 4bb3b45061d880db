/*
 * Serves dashboard gadget data for favourites. One endpoint builds a DTO for a whole favourites
 * set, and another renders the count of a single element. Both paths go through getRenderer, which
 * finds a handler for the element's type in the registry and keeps the renderer only when it
 * exists and shouldRender() is true. Elements without a usable renderer are dropped as null.
 * Elements whose row or count rendering throws are logged and dropped the same way, so the request
 * does not fail. A missing set is turned into 400 through an IllegalArgumentException, and a
 * missing element gives 404.
 */
package com.valdador.pwfl.web.controller.api.favourites;

import com.talrarex.i18n.I18NCustom;
import com.valdador.plugin.dashboard.web.support.GadgetControllerSupport;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouriteHandler;
import com.valdador.pwfl.favourites.FavouritesRegistry;
import com.valdador.pwfl.favourites.FavouritesService;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.web.dto.favourites.FavouritesRowDto;
import com.valdador.pwfl.web.dto.favourites.FavouritesSetDto;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/favourites")
public class FavouritesController extends GadgetControllerSupport {

    @Autowired
    private FavouritesService favouritesService;
    @Autowired
    private FavouritesRegistry registry;

    @RequestMapping("/gadget/favourites")
    public ResponseEntity<?> getFavourites(@RequestParam Long favouritesSetId) {
        try {
            // Throws IllegalArgumentException for an unknown id, which the catch below turns into
            // 400.
            FavouritesSet favouritesSet = getFavouritesSet(favouritesSetId);

            // convertToDto returns null for elements it cannot render, so the nonNull filter
            // silently shrinks the list: 5 elements, 2 of them without a handler, yield 3 rows.
            List<FavouritesRowDto> favouritesDtoList = favouritesSet.getElements()
                    .stream()
                    .map(this::convertToDto)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            FavouritesSetDto favouritesSetDto = FavouritesSetDto
                    .builder()
                    .id(favouritesSetId)
                    .name(getTranslatedName(favouritesSet.getName()))
                    .favourites(favouritesDtoList)
                    .build();

            return new ResponseEntity<>(favouritesSetDto, HttpStatus.OK);

        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException raised in the try block gives an empty 400 body, not
            // only the one for a missing set.
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }

    @RequestMapping("/gadget/favourites/count")
    public ResponseEntity<?> getCount(@RequestParam Long favouriteElementId) {
        FavouriteElement favouriteElement = favouritesService.getFavourite(favouriteElementId);
        if (favouriteElement == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        // getCount can return null when there is no renderer or rendering fails, and the response
        // is then 200 with a null body.
        return new ResponseEntity<>(getCount(favouriteElement), HttpStatus.OK);
    }

    private FavouritesSet getFavouritesSet(Long set) {
        FavouritesSet favouritesSet = favouritesService.getFavourites(set);
        if (favouritesSet == null) {
            throw new IllegalArgumentException("Favourite set with id [" + set + "] does not exists");
        }
        return favouritesSet;
    }

    /**
     * Returns null when no handler is registered for the type, when the handler supplies no
     * renderer, or when the renderer's shouldRender() is false.
     */
    private FavouritesRenderer getRenderer(FavouriteElement favourite) {
        FavouriteHandler handler = registry.getHandler(favourite.getType());
        if (handler == null) {
            return null;
        }
        FavouritesRenderer renderer = handler.getRenderer(favourite);
        if (renderer != null && renderer.shouldRender()) {
            return renderer;
        }
        return null;
    }

    private FavouritesRowDto convertToDto(FavouriteElement favourite) {
        FavouritesRenderer favouritesRenderer = this.getRenderer(favourite);
        if (favouritesRenderer == null) {
            return null;
        }
        // An exception while building the row is logged with the element's id and name, and the
        // element is skipped, so one bad element does not fail the whole set.
        try {
            return new FavouritesRowDto(favourite, favouritesRenderer);
        } catch (Exception e) {
            logger.warn("Could not render favourite row [id:{} name:{}]. Nested Exception is",
                    favourite.getId(), favourite.getName(), e);
            return null;
        }
    }

    private String getCount(FavouriteElement favouriteElement) {
        FavouritesRenderer favouritesRenderer = this.getRenderer(favouriteElement);
        if (favouritesRenderer == null) {
            return null;
        }

        // Render failures are logged and reported as null, the same result as having no renderer.
        try {
            return favouritesRenderer.renderCount();
        } catch (Exception e) {
            logger.warn("Could not render favourite count [id:{} name:{}]. Nested Exception is",
                    favouriteElement.getId(), favouriteElement.getName(), e);
            return null;
        }
    }

    private String getTranslatedName(String name) {
        // The locale comes from Spring's LocaleContextHolder, which holds the locale for the
        // current thread.
        I18NCustom custom = new I18NCustom(LocaleContextHolder.getLocale());
        return custom.getStringSilent(name);
    }

}
