/*
 * Builds a full view of one position from its entity: raw and translated names, symbol, and nested
 * DTOs for the higher position, organizational unit, roles and user, each produced by that DTO's
 * own mapper.
 */
package com.valdador.pwfl.web.dto.administration.structure.position;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.dto.administration.RoleDto;
import com.valdador.pwfl.web.dto.administration.structure.organizationalUnit.OrganizationalUnitDto;
import com.valdador.pwfl.web.dto.administration.user.UserDto;

import java.beans.ConstructorProperties;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "positionName", "translatedPositionName", "positionSymbol", "higherPosition", "organizationalUnit", "roles", "user" })))
public class StructurePositionDto {

	Long id;
	// Untranslated name straight from the entity, kept alongside the translated one below.
	String positionName;
	String translatedPositionName;
	String positionSymbol;
	// Holds only the parent's id, translated name and symbol; the parent's own parent, unit and
	// roles are not mapped.
	PositionDto higherPosition;
	OrganizationalUnitDto organizationalUnit;
	Set<RoleDto> roles;
	UserDto user;

	public static StructurePositionDto from(Position position) {
		StructureService structureService = ServiceFactory.getStructureService();
		// A relation is mapped only when present, so a missing parent, unit, user or roles
		// collection comes out as null, not empty; roles go into a set, so RoleDtos equal under
		// their equals collapse into one.
		return StructurePositionDto.builder()
				.id(position.getId())
				.positionName(position.getName())
				.translatedPositionName(structureService.getPositionTranslation(position.getId(), TranslatedFieldType.NAME))
				.positionSymbol(position.getSymbol())
				.higherPosition(!Objects.isNull(position.getHigherPosition()) ? PositionDto.fromDomain(position.getHigherPosition()) : null)
				.organizationalUnit(!Objects.isNull(position.getOrganizationalUnit()) ? OrganizationalUnitDto.from(position.getOrganizationalUnit()) : null)
				.roles(!Objects.isNull(position.getRoles()) ? position.getRoles().stream().map(RoleDto::translatedFromDomain).collect(Collectors.toSet()) : null)
				.user(!Objects.isNull(position.getUser()) ? UserDto.from(position.getUser()) : null)
				.build();
	}

}
