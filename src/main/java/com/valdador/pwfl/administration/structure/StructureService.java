package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionNotFoundException;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

/**
 * Organisational units and positions: create, change, delete, and the positions users hold. The joins name lazy
 * associations to load with the object (for example "roles", "subPositions").
 */
public interface StructureService {

	OrganizationalUnit getOrganizationalUnit(Long id, String... joins);

	// Blank name or symbol gives EmptyPropertyException; a symbol used by another unit gives the checked one
	void validateOrganizationalUnit(OrganizationalUnit ou) throws OrganizationalUnitAlreadyExistException;

	Long createOrganizationalUnit(OrganizationalUnit ou);

	void updateOrganizationalUnit(OrganizationalUnit ou);

	// Validates and saves the name, symbol, higher unit and director of the unit with ou's id
	void changeOrganizationalUnit(OrganizationalUnit ou) throws OrganizationalUnitAlreadyExistException;

	// Sub-units lose their higher unit, positions their unit
	void deleteOrganizationalUnit(Long id);

	// Blank filters are ignored; the others match case-insensitively anywhere in the value
	CountedResult<OrganizationalUnit> getOrganizationalUnits(String name, String symbol, String higherName, String higherSymbol,
			String directorName, String directorSymbol, Pagination pagination);

	String getOrganizationalUnitTranslation(Long id, TranslatedFieldType fieldType);

	Position getPosition(Long id, String... joins);

	void validatePosition(Position position) throws PositionAlreadyExistException, PositionNotFoundException;

	Long createPosition(Position position);

	void updatePosition(Position position);

	// Validates and saves the name, symbol, higher position and unit of the position with position's id
	void changePosition(Position position) throws PositionAlreadyExistException, PositionNotFoundException;

	void deletePosition(Long id);

	void deletePosition(String symbol);

	CountedResult<Position> getPositions(String name, String symbol, String higherName, String higherSymbol, String unitName,
			String unitSymbol, Long roleId, String userName, Pagination pagination);

	String getPositionTranslation(Long id, TranslatedFieldType fieldType);

	void addPositionToUser(String userName, Long positionId);

	void detachPositionFromUser(Long positionId);

	void detachAllPositions(String userName);
}
