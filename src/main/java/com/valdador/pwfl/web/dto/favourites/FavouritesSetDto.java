/*
 * Groups a set's id and name with its rendered favourite rows; the row list is stored as given,
 * with no copy or null check.
 */
package com.valdador.pwfl.web.dto.favourites;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class FavouritesSetDto {

    private Long id;
    private String name;
    private List<FavouritesRowDto> favourites;
}
