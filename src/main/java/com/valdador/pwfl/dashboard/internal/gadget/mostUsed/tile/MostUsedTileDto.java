package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A tile of the most-used gadget; its id is the most-used entry's, for banning it.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MostUsedTileDto {

	private Long id;
	private String type;
	private String parameter;
	private String name;
	private String typeDescription;
	private String icon;
	private String tileColor;
	private String action;
	private long counter;
}
