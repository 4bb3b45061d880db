/*
 * Administers organisational units and positions on the current transaction's session: lookups
 * with lazy associations loaded, validation, creation, changes, deletion, filtered paged searches,
 * name translation and assignment of positions to users. Changes to loaded entities are written
 * when the transaction flushes. The change methods validate first, then copy selected fields onto
 * the stored entity and reload each referenced entity by id. Deletion unlinks dependants before
 * removing the row. Searches build criteria with left outer joins and case-insensitive filters,
 * map the list's sort key to an entity path, and let CriteriaPages count distinct ids and read one
 * page.
 */
package com.valdador.pwfl.administration.structure.internal;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class StructureServiceImpl implements StructureService {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private UserFinder userFinder;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	@Override
	@Transactional(readOnly = true)
	public OrganizationalUnit getOrganizationalUnit(Long id, String... joins) {
		// A null id returns null without a query. An unknown id also gives null, which initialize
		// passes through unchanged.
		if (id == null) {
			return null;
		}
		return CriteriaPages.initialize(session().get(OrganizationalUnit.class, id), joins);
	}

	@Override
	@Transactional(readOnly = true)
	public void validateOrganizationalUnit(OrganizationalUnit ou) throws OrganizationalUnitAlreadyExistException {
		// The blank checks come before the symbol query, so an empty symbol is never looked up.
		if (StringUtils.isBlank(ou.getName())) {
			throw new EmptyPropertyException("name");
		}
		if (StringUtils.isBlank(ou.getSymbol())) {
			throw new EmptyPropertyException("symbol");
		}
		// Passing the unit's own id excludes it, so saving a unit again with its unchanged symbol
		// passes. A new unit with a null id is compared against all units.
		if (symbolTaken(OrganizationalUnit.class, ou.getSymbol(), ou.getId())) {
			throw new OrganizationalUnitAlreadyExistException(
					MessageHelper.getMessage("Wprowadzony_symbol_jednostki_organizacyjnej_juz_istnieje_w_systemie"));
		}
	}

	@Override
	public Long createOrganizationalUnit(OrganizationalUnit ou) {
		// No validation happens here. save returns the generated identifier, which is cast to
		// Long.
		return (Long) session().save(ou);
	}

	@Override
	public void updateOrganizationalUnit(OrganizationalUnit ou) {
		// merge copies the whole state of the given unit onto a managed instance, whereas
		// changeOrganizationalUnit copies only four fields.
		session().merge(ou);
	}

	@Override
	public void changeOrganizationalUnit(OrganizationalUnit ou) throws OrganizationalUnitAlreadyExistException {
		validateOrganizationalUnit(ou);
		// The stored unit is changed in place and written at flush, and its remaining fields and
		// associations stay as stored.
		OrganizationalUnit stored = session().get(OrganizationalUnit.class, ou.getId());
		if (stored == null) {
			throw new ServiceException(MessageHelper.getMessage("Jednostka_organizacyjna_o_podanym_id_nie_istnieje"));
		}
		stored.setName(ou.getName());
		stored.setSymbol(ou.getSymbol());
		// Each reference is reloaded by id so the stored unit points at managed entities. If the
		// id is unknown, get returns null and the link is cleared rather than rejected.
		stored.setHigherOrganizationalUnit(ou.getHigherOrganizationalUnit() != null
				? session().get(OrganizationalUnit.class, ou.getHigherOrganizationalUnit().getId()) : null);
		stored.setDirectorPosition(ou.getDirectorPosition() != null ? session().get(Position.class, ou.getDirectorPosition().getId()) : null);
	}

	@Override
	public void deleteOrganizationalUnit(Long id) {
		OrganizationalUnit ou = session().get(OrganizationalUnit.class, id);
		if (ou == null) {
			throw new ServiceException(MessageHelper.getMessage("Jednostka_organizacyjna_o_podanym_id_nie_istnieje"));
		}
		// Sub-units are unlinked in memory and written at flush. Positions are cleared by a bulk
		// HQL update that runs directly in the database, outside the session's loaded objects.
		// Both steps run before the delete so that no row still refers to the unit.
		for (OrganizationalUnit subOu : ou.getSubOus()) {
			subOu.setHigherOrganizationalUnit(null);
		}
		session().createQuery("update Position set organizationalUnit = null where organizationalUnit.id = :id")
				.setParameter("id", id)
				.executeUpdate();
		session().delete(ou);
	}

	@Override
	@Transactional(readOnly = true)
	public CountedResult<OrganizationalUnit> getOrganizationalUnits(String name, String symbol, String higherName, String higherSymbol,
			String directorName, String directorSymbol, Pagination pagination) {
		DetachedCriteria dc = DetachedCriteria.forClass(OrganizationalUnit.class);
		// The outer joins keep units that have no higher unit or director when no filter names
		// them.
		dc.createAlias("higherOrganizationalUnit", "higherOrganizationalUnit", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("directorPosition", "directorPosition", JoinType.LEFT_OUTER_JOIN);
		addLike(dc, "name", name);
		addLike(dc, "symbol", symbol);
		addLike(dc, "higherOrganizationalUnit.name", higherName);
		addLike(dc, "higherOrganizationalUnit.symbol", higherSymbol);
		addLike(dc, "directorPosition.name", directorName);
		addLike(dc, "directorPosition.symbol", directorSymbol);
		// translatedName sorts by name, and any director.x key becomes directorPosition.x. For
		// example, director.symbol becomes directorPosition.symbol, which CriteriaPages then
		// joins.
		Sorter sorter = sorter(pagination, "translatedName", "name", "director.", "directorPosition.");
		return CriteriaPages.countedResult(session(), OrganizationalUnit.class, dc, sorter, pagination.getStart(), pagination.getLimit());
	}

	@Override
	@Transactional(readOnly = true)
	public String getOrganizationalUnitTranslation(Long id, TranslatedFieldType fieldType) {
		OrganizationalUnit ou = getOrganizationalUnit(id);
		// Only the NAME field has a translation; any other field type, or a missing unit, gives
		// null. The stored name is passed to I18NCustom as the key.
		if (ou == null || fieldType != TranslatedFieldType.NAME) {
			return null;
		}
		return new I18NCustom().getString(ou.getName());
	}

	@Override
	@Transactional(readOnly = true)
	public Position getPosition(Long id, String... joins) {
		if (id == null) {
			return null;
		}
		return CriteriaPages.initialize(session().get(Position.class, id), joins);
	}

	@Override
	@Transactional(readOnly = true)
	public void validatePosition(Position position) throws PositionAlreadyExistException, PositionNotFoundException {
		if (StringUtils.isBlank(position.getName())) {
			throw new EmptyPropertyException("name");
		}
		if (StringUtils.isBlank(position.getSymbol())) {
			throw new EmptyPropertyException("symbol");
		}
		if (symbolTaken(Position.class, position.getSymbol(), position.getId())) {
			throw new PositionAlreadyExistException(MessageHelper.getMessage("Wprowadzony_symbol_stanowiska_juz_istnieje_w_systemie"));
		}
		Position higher = position.getHigherPosition();
		// The higher position must carry the id of an existing position, so a higher position
		// object without an id fails as well.
		if (higher != null && (higher.getId() == null || session().get(Position.class, higher.getId()) == null)) {
			throw new PositionNotFoundException(MessageHelper.getMessage("Wprowadzone_stanowisko_nadrzedne_nie_istnieje_w_systemie"));
		}
	}

	@Override
	public Long createPosition(Position position) {
		return (Long) session().save(position);
	}

	@Override
	public void updatePosition(Position position) {
		session().merge(position);
	}

	@Override
	public void changePosition(Position position) throws PositionAlreadyExistException, PositionNotFoundException {
		// validatePosition has already confirmed that the higher position exists. The unit and
		// user reloads below are not checked, and an unknown id sets them to null.
		validatePosition(position);
		Position stored = session().get(Position.class, position.getId());
		if (stored == null) {
			throw new PositionNotFoundException(MessageHelper.getMessage("Stanowisko_o_podanym_id_nie_istnieje"));
		}
		stored.setName(position.getName());
		stored.setSymbol(position.getSymbol());
		stored.setHigherPosition(position.getHigherPosition() != null ? session().get(Position.class, position.getHigherPosition().getId()) : null);
		stored.setOrganizationalUnit(position.getOrganizationalUnit() != null
				? session().get(OrganizationalUnit.class, position.getOrganizationalUnit().getId()) : null);
		// The user is reloaded by its objectId, not by user name.
		stored.setUser(position.getUser() != null ? session().get(User.class, position.getUser().getObjectId()) : null);
	}

	@Override
	public void deletePosition(Long id) {
		Position position = session().get(Position.class, id);
		if (position == null) {
			throw new ServiceException(MessageHelper.getMessage("Stanowisko_o_podanym_id_nie_istnieje"));
		}
		// Both delete overloads share the private delete, so lower positions, directed units and
		// role links are detached the same way.
		delete(position);
	}

	@Override
	public void deletePosition(String symbol) {
		// uniqueResult throws if more than one position has the symbol.
		Position position = (Position) session().createCriteria(Position.class).add(Restrictions.eq("symbol", symbol)).uniqueResult();
		if (position == null) {
			throw new ServiceException(MessageHelper.getMessage("Stanowisko_o_podanym_id_nie_istnieje"));
		}
		delete(position);
	}

	// Lower positions lose their higher position and units their director; the role links go with the row
	private void delete(Position position) {
		for (Position subPosition : position.getSubPositions()) {
			subPosition.setHigherPosition(null);
		}
		for (OrganizationalUnit ou : position.getDirectoredUnits()) {
			ou.setDirectorPosition(null);
		}
		// Clearing the collection removes the position's links to roles; the Role rows themselves
		// stay.
		position.getRoles().clear();
		session().delete(position);
	}

	@Override
	@Transactional(readOnly = true)
	public CountedResult<Position> getPositions(String name, String symbol, String higherName, String higherSymbol, String unitName,
			String unitSymbol, Long roleId, String userName, Pagination pagination) {
		DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
		// The outer joins keep positions that have no higher position, unit or user.
		dc.createAlias("higherPosition", "higherPosition", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);
		addLike(dc, "name", name);
		addLike(dc, "symbol", symbol);
		addLike(dc, "higherPosition.name", higherName);
		addLike(dc, "higherPosition.symbol", higherSymbol);
		addLike(dc, "organizationalUnit.name", unitName);
		addLike(dc, "organizationalUnit.symbol", unitSymbol);
		addLike(dc, "user.userName", userName);
		// The roles join is added only for a role filter and is an inner join, because only
		// positions that have the role are wanted.
		if (roleId != null) {
			dc.createAlias("roles", "roles");
			dc.add(Restrictions.eq("roles.id", roleId));
		}
		// The pairs map list keys to entity properties: translatedPositionName and positionName
		// sort by name, and positionSymbol sorts by symbol. Other keys pass through unchanged.
		Sorter sorter = sorter(pagination, "translatedPositionName", "name", "positionName", "name", "positionSymbol", "symbol");
		return CriteriaPages.countedResult(session(), Position.class, dc, sorter, pagination.getStart(), pagination.getLimit());
	}

	@Override
	@Transactional(readOnly = true)
	public String getPositionTranslation(Long id, TranslatedFieldType fieldType) {
		Position position = getPosition(id);
		if (position == null || fieldType != TranslatedFieldType.NAME) {
			return null;
		}
		return new I18NCustom().getString(position.getName());
	}

	@Override
	public void addPositionToUser(String userName, Long positionId) {
		// Both lookups run before the check, so one message covers an unknown user, an unknown
		// position, or both.
		User user = userFinder.findByUserName(userName);
		Position position = session().get(Position.class, positionId);
		if (user == null || position == null) {
			throw new ServiceException("Nie można przypisać stanowiska " + positionId + " użytkownikowi " + userName);
		}
		// A position holds a single user, so assigning one replaces any previous holder.
		position.setUser(user);
	}

	@Override
	public void detachPositionFromUser(Long positionId) {
		// An unknown position id is ignored without an error.
		Position position = session().get(Position.class, positionId);
		if (position != null) {
			position.setUser(null);
		}
	}

	@Override
	public void detachAllPositions(String userName) {
		// Each position is loaded and changed through the session and written at flush. A user
		// with no positions leaves nothing to do.
		List<Position> positions = session().createQuery("select p from Position p where p.user.userName = :userName", Position.class)
				.setParameter("userName", userName)
				.list();
		positions.forEach(position -> position.setUser(null));
	}

	// Another entity of the type (not the one with that id) has the symbol
	private boolean symbolTaken(Class<?> type, String symbol, Long id) {
		// Symbols are compared with eq, so only the exact value counts as taken. For example, for
		// id 5 and symbol DZ, another row with DZ makes this true, while row 5 itself does not.
		DetachedCriteria dc = DetachedCriteria.forClass(type).add(Restrictions.eq("symbol", symbol));
		if (id != null) {
			dc.add(Restrictions.ne("id", id));
		}
		return !dc.getExecutableCriteria(session()).list().isEmpty();
	}

	private void addLike(DetachedCriteria dc, String property, String value) {
		// A blank value adds no restriction. Other values are trimmed and matched
		// case-insensitively anywhere, so " fin " matches "Finance".
		if (StringUtils.isNotBlank(value)) {
			dc.add(Restrictions.ilike(property, value.trim(), MatchMode.ANYWHERE));
		}
	}

	/**
	 * The pagination's sorter with the DTO property names the lists sort by (pairs: DTO name or prefix, entity
	 * name or prefix) turned into entity properties.
	 */
	private Sorter sorter(Pagination pagination, String... renames) {
		Sorter sorter = pagination.getSorter();
		// With no sorter, or a blank property, the sorter is returned as it is, possibly null, and
		// CriteriaPages then orders by id only.
		if (sorter == null || StringUtils.isBlank(sorter.getProperty())) {
			return sorter;
		}
		String property = sorter.getProperty();
		// Names are read two at a time, and a trailing odd name is ignored.
		List<String> pairs = new ArrayList<>(List.of(renames));
		for (int i = 0; i + 1 < pairs.size(); i += 2) {
			String from = pairs.get(i);
			// A name ending in a dot is a prefix that keeps the rest of the path; other names must
			// match the whole key. For example, director.name becomes directorPosition.name and
			// positionName becomes name. The first matching pair wins.
			if (from.endsWith(".") ? property.startsWith(from) : property.equals(from)) {
				property = pairs.get(i + 1) + property.substring(from.length());
				break;
			}
		}
		// A new Sorter is built, so the pagination's own sorter keeps the list's key.
		return new Sorter(property, sorter.getDirection());
	}
}
