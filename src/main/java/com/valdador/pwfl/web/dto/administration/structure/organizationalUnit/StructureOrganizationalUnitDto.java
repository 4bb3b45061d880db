/*
 * Builds a detailed view of an organizational unit that holds both the entity's raw name and its
 * NAME translation, plus its parent unit and director position converted to their own DTOs. The
 * parent goes through OrganizationalUnitDto.from, which carries only id, translated name and
 * symbol, so the hierarchy is expanded just one level up.
 */
package com.valdador.pwfl.web.dto.administration.structure.organizationalUnit;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.dto.administration.structure.position.PositionDto;
import lombok.Builder;
import lombok.Getter;

import java.util.Objects;

@Getter
@Setter
@Builder
public class StructureOrganizationalUnitDto {
	Long id;
	String name;
	String translatedName;
	String symbol;

	OrganizationalUnitDto higherOrganizationalUnit;
	PositionDto director;

	public static StructureOrganizationalUnitDto from(OrganizationalUnit organizationalUnit) {
		StructureService structureService = ServiceFactory.getStructureService();

		// A missing parent unit or director position leaves the matching field null instead of
		// passing null to OrganizationalUnitDto.from or PositionDto.fromDomain.
		return StructureOrganizationalUnitDto.builder()
				.id(organizationalUnit.getId())
				.name(organizationalUnit.getName())
				.translatedName(structureService.getOrganizationalUnitTranslation(organizationalUnit.getId(), TranslatedFieldType.NAME))
				.symbol(organizationalUnit.getSymbol())
				.higherOrganizationalUnit(Objects.isNull(organizationalUnit.getHigherOrganizationalUnit())
						? null
						: OrganizationalUnitDto.from(organizationalUnit.getHigherOrganizationalUnit()))

				.director(Objects.isNull(organizationalUnit.getDirectorPosition())
						? null
						: PositionDto.fromDomain(organizationalUnit.getDirectorPosition()))
				.build();
	}

}
