/*
 * Compact view of a position with its id, display name and symbol, also used as the nested
 * higher-position reference; fromDomain takes the name from the structure service's translation,
 * not from the entity.
 */
package com.valdador.pwfl.web.dto.administration.structure.position;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "name", "symbol"})))
public class PositionDto {

	private Long id;
	private String name;
	private String symbol;

	public static PositionDto fromDomain(Position domain) {
		StructureService structureService = ServiceFactory.getStructureService();
		// Each call makes one translation lookup, keyed by the position id and the NAME field
		// type; domain must not be null.
		return PositionDto.builder().id(domain.getId())
				.name(structureService.getPositionTranslation(domain.getId(), TranslatedFieldType.NAME))
				.symbol(domain.getSymbol()).build();
	}

}
