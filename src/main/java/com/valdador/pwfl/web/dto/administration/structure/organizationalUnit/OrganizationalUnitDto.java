/*
 * Builds a flat view of an organizational unit. Its name is the translated NAME text that the
 * structure service looks up by the unit's id, not the entity's own name.
 */
package com.valdador.pwfl.web.dto.administration.structure.organizationalUnit;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@Builder
public class OrganizationalUnitDto {
	Long id;
	String name;
	String symbol;

	public static OrganizationalUnitDto from(OrganizationalUnit organizationalUnit) {
		// Fetched from ServiceFactory on every call, so each conversion makes its own translation
		// lookup.
		StructureService structureService = ServiceFactory.getStructureService();

		return OrganizationalUnitDto.builder()
				.id(organizationalUnit.getId())
				.name(structureService.getOrganizationalUnitTranslation(organizationalUnit.getId(), TranslatedFieldType.NAME))
				.symbol(organizationalUnit.getSymbol())
				.build();
	}

}
