/*
 * Pairs a favourite's id with a position value, with Lombok-generated accessors, builder and
 * constructors.
 */
package com.valdador.pwfl.web.dto.favourites;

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
public class FavouritesPositionDto {

    private Long id;
    private Integer position;
}
