package com.valdador.pwfl.administration.substitution.internal;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionType;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;

/**
 * Criteria on substitutions shared by the substitution service and the Struts list: which substitutions a user
 * may see, and whether one is in force. The criteria join substituted, substitute and role under those aliases.
 */
public final class SubstitutionCriteria {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private SubstitutionCriteria() {
	}

	/**
	 * ALL: every substitution. USER: those in which the user is substituted or substitute. OU and SUBOU: those
	 * whose substituted or substitute holds a position in the user's units (with SUBOU also the units below); a
	 * user without units falls back to USER.
	 */
	public static DetachedCriteria visibleTo(String userName, String displayType, OrganizationalUnitFinder ouFinder) {
		DetachedCriteria dc = joined();
		SubstitutionType type = displayType == null ? SubstitutionType.ALL : parse(displayType);
		if (type == SubstitutionType.ALL) {
			return dc;
		}
		List<Long> ouIds = null;
		if (type == SubstitutionType.OU || type == SubstitutionType.SUBOU) {
			List<OrganizationalUnit> units = type == SubstitutionType.OU ? ouFinder.findByUserName(userName)
					: ouFinder.getSubOrganizationalUnitsForUser(userName);
			ouIds = units.stream().map(OrganizationalUnit::getId).collect(Collectors.toList());
		}
		if (ouIds == null || ouIds.isEmpty()) {
			dc.add(Restrictions.or(Restrictions.eq("substituted.userName", userName), Restrictions.eq("substitute.userName", userName)));
		} else {
			dc.createAlias("substituted.positions", "substitutedPositions", JoinType.LEFT_OUTER_JOIN);
			dc.createAlias("substitute.positions", "substitutePositions", JoinType.LEFT_OUTER_JOIN);
			dc.add(Restrictions.or(Restrictions.in("substitutedPositions.organizationalUnit.id", ouIds),
					Restrictions.in("substitutePositions.organizationalUnit.id", ouIds)));
		}
		return dc;
	}

	// All substitutions, with substituted, substitute and role (left) joined under those aliases
	public static DetachedCriteria joined() {
		DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
		dc.createAlias("substituted", "substituted");
		dc.createAlias("substitute", "substitute");
		dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);
		return dc;
	}

	// The substitution with the id, when the user is its substituted one
	public static DetachedCriteria substitutedIn(Long id, String userName) {
		return joined().add(Restrictions.idEq(id)).add(Restrictions.eq("substituted.userName", userName));
	}

	private static SubstitutionType parse(String displayType) {
		try {
			return SubstitutionType.valueOf(displayType.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new ServiceException("Nieobsługiwana wartość parametru DelegationType: " + displayType);
		}
	}

	// In force at the moment: begun (or open start) and its finish day not over (or open finish)
	public static Criterion activeAt(long now) {
		return Restrictions.and(
				Restrictions.or(Restrictions.isNull("lStartDate"), Restrictions.le("lStartDate", now)),
				Restrictions.or(Restrictions.isNull("lFinishDate"), Restrictions.gt("lFinishDate", now - DAY)));
	}

	// The finish date is the start of its last day; the substitution lasts to the end of that day
	public static long endOfFinishDay(long finishDate) {
		return finishDate + DAY;
	}

	// Sorting by the list's column names (SubstitutionDto properties) sorts by the matching entity property
	public static Sorter sorter(String sortBy, com.valdador.pwfl.search.SortDirection direction) {
		if (StringUtils.isBlank(sortBy)) {
			return new Sorter("lStartDate", direction);
		}
		switch (sortBy) {
			case "processDefName":
				return new Sorter("processDefId", direction);
			case "roleName":
				return new Sorter("role.roleName", direction);
			case "roleId":
				return new Sorter("role.roleId", direction);
			case "substituted":
			case "substitutedFullName":
				return new Sorter("substituted.lastName", direction);
			case "substitute":
			case "substituteFullName":
				return new Sorter("substitute.lastName", direction);
			case "substitutedUsername":
				return new Sorter("substituted.userName", direction);
			case "substituteUsername":
				return new Sorter("substitute.userName", direction);
			case "startDate":
				return new Sorter("lStartDate", direction);
			case "finishDate":
				return new Sorter("lFinishDate", direction);
			default:
				return new Sorter(sortBy, direction);
		}
	}
}
