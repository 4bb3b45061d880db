/*
 * Carries the input for creating a position: name, symbol, ids of the higher position and
 * organizational unit, and role ids.
 */
package com.valdador.pwfl.web.dto.administration.structure.position;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Outside this package, instances are created through the builder or by constructor-property
 * binding.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"positionName", "positionSymbol", "higherPositionId", "organizationalUnitId", "rolesId"})))
public class AddPositionDto {
	String positionName;
	String positionSymbol;
	Long higherPositionId;
	Long organizationalUnitId;
	List<Long> rolesId;
}
