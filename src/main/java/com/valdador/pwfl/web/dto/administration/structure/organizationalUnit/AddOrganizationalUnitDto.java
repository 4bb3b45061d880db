/*
 * Holds the input for adding an organizational unit: its name, its symbol and the ids of its
 * director position and higher unit. Jackson builds it through the builder, and from builds it
 * from an existing unit by turning that unit's related objects into their ids.
 */
package com.valdador.pwfl.web.dto.administration.structure.organizationalUnit;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.form.stereotype.Setter;
import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

@Getter
@Setter
@Builder
@Jacksonized
public class AddOrganizationalUnitDto {
	String organizationalUnitName;
	String organizationalUnitSymbol;

	/**
	 * Both ids are boxed Longs, so null can stand for no director or no higher unit.
	 */
	Long directorPositionId;
	Long higherOrganizationalUnitId;

	/**
	 * A missing higher unit or director yields a null id instead of a NullPointerException.
	 */
	public static AddOrganizationalUnitDto from(OrganizationalUnit organizationalUnit) {
		return AddOrganizationalUnitDto.builder()
				.organizationalUnitName(organizationalUnit.getName())
				.organizationalUnitSymbol(organizationalUnit.getSymbol())
				.higherOrganizationalUnitId(
						organizationalUnit.getHigherOrganizationalUnit()!=null ? organizationalUnit.getHigherOrganizationalUnit().getId() : null)
				.directorPositionId(
						organizationalUnit.getDirectorPosition()!=null ? organizationalUnit.getDirectorPosition().getId() : null)
				.build();

	}
}
