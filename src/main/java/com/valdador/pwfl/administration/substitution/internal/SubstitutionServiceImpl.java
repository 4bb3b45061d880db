/*
 * Adds, deletes and lists substitutions, and finds who substitutes a user at the moment. Dates are
 * compared as milliseconds, and an open start or finish counts as unbounded. Listing builds on
 * SubstitutionCriteria.visibleTo, adds the optional filters and sorter, and then pages the result
 * through CriteriaPages into DTOs. Merging and transferring change entities loaded in the current
 * session, so Hibernate flushes them when the transaction commits; no explicit update call is
 * made.
 */
package com.valdador.pwfl.administration.substitution.internal;

import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.internal.CriteriaPages;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionAddingType;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionFormDto;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.substitution.exception.SubstitutionException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SubstitutionServiceImpl implements SubstitutionService {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private UserFinder userFinder;

	@Autowired
	private OrganizationalUnitFinder organizationalUnitFinder;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	/**
	 * Substitutions of the same two users and the same process and role are joined: a new one inside an existing
	 * period is not saved, one that overlaps others widens the first of them and replaces the rest.
	 */
	@Override
	public SubstitutionAddingType addSubstitution(Substitution substitution) {
		// Validation runs before any query, so invalid input changes nothing.
		validate(substitution);
		// Same scope means the same substituted and substitute users, the same process (null
		// matches only null) and the same role (null matches only null).
		List<Substitution> sameScope = sameScope(substitution);
		for (Substitution existing : sameScope) {
			// Equal periods also count as contained. For example, existing [open, 100] and new
			// [10, 50]: Long.MIN_VALUE ≤ 10 and 100 ≥ 50, so nothing is saved.
			if (startOf(existing) <= startOf(substitution) && finishOf(existing) >= finishOf(substitution)) {
				return SubstitutionAddingType.SUBSTITUTION_WAS_CONTAINED_IN_OTHER;
			}
		}
		// The overlap test is inclusive, so periods that only touch, such as [0,100] and
		// [100,200], are merged.
		List<Substitution> overlapping = sameScope.stream()
				.filter(existing -> startOf(existing) <= finishOf(substitution) && startOf(substitution) <= finishOf(existing))
				.collect(Collectors.toList());
		if (overlapping.isEmpty()) {
			session().save(substitution);
			return SubstitutionAddingType.SUBSTITUTION_NEW;
		}
		// The first overlapping substitution survives. Widening it against itself on the first
		// pass changes nothing.
		Substitution merged = overlapping.get(0);
		for (Substitution other : overlapping) {
			// A null bound on either side makes the merged bound null, that is, open.
			merged.setLStartDate(merged.getLStartDate() == null || other.getLStartDate() == null ? null
					: Math.min(merged.getLStartDate(), other.getLStartDate()));
			merged.setLFinishDate(merged.getLFinishDate() == null || other.getLFinishDate() == null ? null
					: Math.max(merged.getLFinishDate(), other.getLFinishDate()));
			if (other != merged) {
				// The other overlapping rows are deleted, since their periods now lie inside the
				// merged one.
				session().delete(other);
			}
		}
		// Finally the new period widens the merged one. For example, existing [10,50] and [60,100]
		// with new [40,70] gives merged [10,100], and [60,100] is deleted.
		merged.setLStartDate(substitution.getLStartDate() == null || merged.getLStartDate() == null ? null
				: Math.min(merged.getLStartDate(), substitution.getLStartDate()));
		merged.setLFinishDate(substitution.getLFinishDate() == null || merged.getLFinishDate() == null ? null
				: Math.max(merged.getLFinishDate(), substitution.getLFinishDate()));
		// The caller's object is never saved here. It only receives the id of the row that now
		// holds its period.
		substitution.setId(merged.getId());
		return SubstitutionAddingType.SUBSTITUTION_MERGED;
	}

	private void validate(Substitution substitution) {
		User substituted = substitution.getSubstituted();
		User substitute = substitution.getSubstitute();
		// A substitution of a user by the same user name is rejected, as is one that has either
		// user missing.
		if (substituted == null || substitute == null || substituted.getUserName().equals(substitute.getUserName())) {
			throw new SubstitutionException(MessageHelper.getMessage("Nie_udalo_sie_dodac_zastepstwa"));
		}
		// A finish before the start is rejected. Equal dates, a single day, pass.
		if (substitution.getLStartDate() != null && substitution.getLFinishDate() != null
				&& substitution.getLFinishDate() < substitution.getLStartDate()) {
			throw new SubstitutionException(MessageHelper.getMessage("substitution.finish.date.erlier.than.start"));
		}
	}

	@SuppressWarnings("unchecked")
	private List<Substitution> sameScope(Substitution substitution) {
		Criteria criteria = session().createCriteria(Substitution.class)
				.createAlias("substituted", "substituted")
				.createAlias("substitute", "substitute")
				.add(Restrictions.eq("substituted.userName", substitution.getSubstituted().getUserName()))
				.add(Restrictions.eq("substitute.userName", substitution.getSubstitute().getUserName()))
				.add(substitution.getProcessDefId() == null ? Restrictions.isNull("processDefId")
						: Restrictions.eq("processDefId", substitution.getProcessDefId()))
				.add(substitution.getRole() == null ? Restrictions.isNull("role") : Restrictions.eq("role.id", substitution.getRole().getId()));
		return criteria.list();
	}

	/**
	 * With an open start read as Long.MIN_VALUE and an open finish as Long.MAX_VALUE, the plain
	 * comparisons in addSubstitution treat open ends as unbounded.
	 */
	private static long startOf(Substitution substitution) {
		return substitution.getLStartDate() == null ? Long.MIN_VALUE : substitution.getLStartDate();
	}

	private static long finishOf(Substitution substitution) {
		return substitution.getLFinishDate() == null ? Long.MAX_VALUE : substitution.getLFinishDate();
	}

	@Override
	public void deleteSubstitution(Long id) {
		// An unknown id is ignored.
		Substitution substitution = session().get(Substitution.class, id);
		if (substitution != null) {
			session().delete(substitution);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public CountedResult<SubstitutionDto> findSubstitutions(String username, String displayType, Integer start, Integer limit,
			String sortBy, SortDirection sortDirection) {
		// visibleTo throws a ServiceException when the display type is not a SubstitutionType
		// name.
		DetachedCriteria dc = SubstitutionCriteria.visibleTo(username, displayType, organizationalUnitFinder);
		return toDtos(CriteriaPages.countedResult(session(), Substitution.class, dc, SubstitutionCriteria.sorter(sortBy, sortDirection),
				start, limit));
	}

	@Override
	@Transactional(readOnly = true)
	public CountedResult<SubstitutionDto> findSubstitutionsByFilters(String username, String displayType, SubstitutionFormDto filters,
			Integer start, Integer limit, String sortBy, SortDirection sortDirection, Boolean onlyActive) {
		DetachedCriteria dc = SubstitutionCriteria.visibleTo(username, displayType, organizationalUnitFinder);
		// A blank value or a lone "*" leaves that filter out.
		if (isSet(filters.getProcessDefId())) {
			dc.add(Restrictions.eq("processDefId", filters.getProcessDefId()));
		}
		if (isSet(filters.getRoleId())) {
			dc.add(Restrictions.eq("role.roleId", filters.getRoleId()));
		}
		addUserFilter(dc, "substituted.userName", filters.getSubstitutedUsername());
		addUserFilter(dc, "substitute.userName", filters.getSubstituteUsername());
		if (StringUtils.isNotBlank(filters.getStartDate())) {
			// Only substitutions starting at or after the start of that day are kept. Rows with an
			// open start are left out, because an SQL comparison with NULL is not true.
			dc.add(Restrictions.ge("lStartDate", parseDay(filters.getStartDate(), true)));
		}
		if (StringUtils.isNotBlank(filters.getFinishDate())) {
			// Open finishes are kept, as are those whose last day is on or before the given day:
			// lFinishDate below the start of the given day plus one day.
			long finishDay = parseDay(filters.getFinishDate(), false);
			dc.add(Restrictions.or(Restrictions.isNull("lFinishDate"),
					Restrictions.lt("lFinishDate", SubstitutionCriteria.endOfFinishDay(finishDay))));
		}
		// The separate onlyActive argument, not the flag in filters, decides this.
		if (Boolean.TRUE.equals(onlyActive)) {
			dc.add(SubstitutionCriteria.activeAt(System.currentTimeMillis()));
		}
		return toDtos(CriteriaPages.countedResult(session(), Substitution.class, dc, SubstitutionCriteria.sorter(sortBy, sortDirection),
				start, limit));
	}

	private static boolean isSet(String value) {
		return StringUtils.isNotBlank(value) && !value.trim().equals("*");
	}

	// "*" in a user name is a wildcard
	private static void addUserFilter(DetachedCriteria dc, String property, String value) {
		if (isSet(value)) {
			if (value.contains("*")) {
				// Each "*" becomes "%" in a case-insensitive LIKE. EXACT match mode adds no
				// further wildcards, so "jan*" matches names beginning with "jan" in any case.
				dc.add(Restrictions.ilike(property, value.trim().replace("*", "%"), MatchMode.EXACT));
			} else {
				dc.add(Restrictions.eq(property, value.trim()));
			}
		}
	}

	private static long parseDay(String date, boolean isStartDate) {
		try {
			// The date is read as ISO yyyy-MM-dd and turned into the millis of its start of day in
			// the default time zone. A bad format becomes a ServiceException with the message key
			// for the start or the finish field.
			return LocalDate.parse(date.trim()).toDateTimeAtStartOfDay().getMillis();
		} catch (IllegalArgumentException e) {
			throw new ServiceException(MessageHelper.getMessage(isStartDate ? "substitution.start.date.incorrectFormat"
					: "substitution.finish.date.incorrectFormat", "YYYY-MM-DD"), e);
		}
	}

	private static CountedResult<SubstitutionDto> toDtos(CountedResult<Substitution> substitutions) {
		List<SubstitutionDto> dtos = new ArrayList<>();
		substitutions.getData().forEach(substitution -> dtos.add(new SubstitutionDto(substitution)));
		// The total comes from the count query, not from the size of the converted page.
		return new CountedResult<>(substitutions.getTotal(), dtos);
	}

	@Override
	@Transactional(readOnly = true)
	public List<User> getSubstituteUsers(String userName) {
		// A null process id applies no process filter.
		return getSubstituteUsersForProcessType(userName, null);
	}

	@Override
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<User> getSubstituteUsersForProcessType(String userName, String processDefId) {
		// Only substitutions in force now count, in which the user is substituted by another user
		// whose active flag is null or true.
		Criteria criteria = session().createCriteria(Substitution.class)
				.createAlias("substituted", "substituted")
				.createAlias("substitute", "substitute")
				.add(Restrictions.eq("substituted.userName", userName))
				.add(Restrictions.ne("substitute.userName", userName))
				.add(Restrictions.or(Restrictions.isNull("substitute.active"), Restrictions.eq("substitute.active", true)))
				.add(SubstitutionCriteria.activeAt(System.currentTimeMillis()));
		if (processDefId != null) {
			// Substitutions with no process cover every process, so they match any requested
			// process.
			criteria.add(Restrictions.or(Restrictions.isNull("processDefId"), Restrictions.eq("processDefId", processDefId)));
		}
		List<Substitution> substitutions = criteria.list();
		List<User> users = new ArrayList<>();
		for (Substitution substitution : substitutions) {
			User substitute = substitution.getSubstitute();
			// Duplicate substitutes are dropped by user name, keeping the first in query order.
			if (users.stream().noneMatch(user -> Objects.equals(user.getUserName(), substitute.getUserName()))) {
				users.add(substitute);
			}
		}
		return users;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void transferSubstitute(String userName, String newUserName) {
		User newUser = userFinder.findByUserName(newUserName);
		// An unknown new user stops the transfer before any substitution is changed.
		if (newUser == null) {
			throw new ServiceException("Nie znaleziono użytkownika " + newUserName);
		}
		// Every substitution the user acts in is taken, whatever its dates.
		List<Substitution> substitutions = session().createCriteria(Substitution.class)
				.createAlias("substitute", "substitute")
				.add(Restrictions.eq("substitute.userName", userName))
				.list();
		for (Substitution substitution : substitutions) {
			// The new user cannot substitute himself.
			if (substitution.getSubstituted().getUserName().equals(newUserName)) {
				session().delete(substitution);
			} else {
				// The new substitute is the User loaded by objectId in the current session, and
				// the change is flushed on commit.
				substitution.setSubstitute(session().get(User.class, newUser.getObjectId()));
			}
		}
	}
}
