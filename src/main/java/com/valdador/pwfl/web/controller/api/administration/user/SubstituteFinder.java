/*
 * Finds the users who may stand in for a substituted user and returns one page of them with a
 * total count. Three sources are tried in order: the SubstitutionHook's list, then the delegation
 * list from ShowGetsUsersAction, and, when both are null, a database query through UserFinder. The
 * first two lists are filtered in memory, sorted case-insensitively by the named DTO property and
 * paged by offset. The database path pages inside the query and is limited to the substituted
 * user's organizational units when the DELEGATION_USERLISTTYPE property is "ouUsers". Each path
 * excludes the substituted user name.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.talrarex.struts.action.ShowGetsUsersAction;
import com.talrarex.util.UserInfo;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionHook;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.administration.user.BasicUserInfoDto;
import com.valdador.pwfl.web.support.UserCriteriaHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubstituteFinder {
	private static final Logger log = LoggerFactory.getLogger(SubstituteFinder.class);

	@Autowired
	private HookRegistry hookRegistry;
	@Autowired
	private UserFinder userFinder;
	@Autowired
	private UserCriteriaHelper userCriteriaHelper;
	@Autowired
	private OrganizationalUnitFinder organizationalUnitFinder;

	public CountedResult<BasicUserInfoDto> findSubstitutesForUser(UserQueryParameters userQueryParameters, String username, String substitutedUsername, int start, int limit, String sortBy, SortDirection sortDirection) {
		// A null list passes control to the next source, while an empty list counts as an answer
		// and yields an empty page.
		List<User> users = hookRegistry.invoke(SubstitutionHook.class).getSubstitutes(username, substitutedUsername);

		if (users != null) {
			List<BasicUserInfoDto> userInfoDtos = users.stream()
					.map(BasicUserInfoDto::fromEntity)
					.filter(user -> userMatchesQueryParameters(user, userQueryParameters) && !user.getUserName().equals(substitutedUsername))
					.sorted(DtoComparator.of(BasicUserInfoDto.class, sortBy, sortDirection).withIgnoreCase(true))
					.collect(Collectors.toList());
			// Paging runs after filtering and sorting, so start and limit index the filtered list.
			return Paginator.forAll(userInfoDtos).viewPageByOffset(start, limit);
		}

		// Read before the delegation call because the value is passed to it and also selects the
		// database path below.
		String userListType = SystemProperties.getString(DefinedSystemParameter.DELEGATION_USERLISTTYPE);

		List<UserInfo> userInfos = ShowGetsUsersAction.getDelegationUserList(null, username, substitutedUsername, null, userListType);

		if(userInfos != null){
			List<BasicUserInfoDto> infoDtos = userInfos.stream()
					.map(userInfo -> BasicUserInfoDto.builder()
							.userName(userInfo.getM_sUserName())
							.firstName(userInfo.getM_sUserFirstName())
							.lastName(userInfo.getM_sUserLastName())
							.build())
					.filter(user -> userMatchesQueryParameters(user, userQueryParameters) && !user.getUserName().equals(substitutedUsername))
					.sorted(DtoComparator.of(BasicUserInfoDto.class, sortBy, sortDirection).withIgnoreCase(true))
					.collect(Collectors.toList());
			return Paginator.forAll(infoDtos).viewPageByOffset(start, limit);
		}

		// The comparison ignores case, so "OUUSERS" also selects the organizational unit search;
		// any other value falls through to a search over all users.
		if(userListType.equalsIgnoreCase("ouUsers")){
			return getSameOrganizationalUnitUsers(userQueryParameters, substitutedUsername, sortBy, sortDirection, start, limit);
		}

		return getFilteredUsers(userQueryParameters, substitutedUsername, start, limit, sortBy, sortDirection);
	}

	/**
	 * Returns true when all three trimmed terms are empty. Otherwise a user matches if any
	 * non-empty term is a case-insensitive substring of its field, so the terms combine with OR;
	 * for example, firstNameQuery "ann" matches a first name "Joanna" whatever the other fields
	 * hold. The query strings, and the user fields being searched, must be non-null because they
	 * are trimmed directly.
	 */
	private boolean userMatchesQueryParameters(BasicUserInfoDto user, UserQueryParameters userQueryParameters) {
		String query = userQueryParameters.getQuery().trim().toLowerCase();
		String firstNameQuery = userQueryParameters.getFirstNameQuery().trim().toLowerCase();
		String lastNameQuery = userQueryParameters.getLastNameQuery().trim().toLowerCase();

		if (query.isEmpty() && firstNameQuery.isEmpty() && lastNameQuery.isEmpty()) {
			return true;
		}

		return (!query.isEmpty() && user.getUserName().trim().toLowerCase().contains(query)) ||
				(!firstNameQuery.isEmpty() && user.getFirstName().trim().toLowerCase().contains(firstNameQuery)) ||
				(!lastNameQuery.isEmpty() && user.getLastName().trim().toLowerCase().contains(lastNameQuery));
	}

	/**
	 * Limits the search to users who hold a position in any of the substituted user's
	 * organizational units, and uses separate criteria for the total count and for the sorted
	 * page.
	 */
	private CountedResult<BasicUserInfoDto> getSameOrganizationalUnitUsers(UserQueryParameters userQueryParameters, String substitutedUsername, String sortBy, SortDirection sortDirection, int start, int limit){
		List<Long> organizationalUnits = organizationalUnitFinder.findByUserName(substitutedUsername).stream().map(OrganizationalUnit::getId)
				.collect(Collectors.toList());

		// A user with no units gets a total of 0 and an empty list without any query being run.
		if (organizationalUnits.isEmpty()) {
			return new CountedResult<>(0L, new ArrayList<BasicUserInfoDto>());
		}

		DetachedCriteria countCriteria = userCriteriaHelper.createQueryCriteria(userQueryParameters.getQuery(),
				userQueryParameters.getFirstNameQuery(),
				userQueryParameters.getLastNameQuery());
		// neOrIsNotNull excludes the substituted user name, or excludes only null user names when
		// that name is null.
		countCriteria.add(Restrictions.neOrIsNotNull("userName", substitutedUsername));
		countCriteria.createAlias("positions", "positions");
		countCriteria.createAlias("positions.organizationalUnit", "positions.organizationalUnit");
		countCriteria.add(Restrictions.in("positions.organizationalUnit.id", organizationalUnits));
		countCriteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		long total = userFinder.count(countCriteria);

		DetachedCriteria queryCriteria = userCriteriaHelper.createQueryCriteria(userQueryParameters.getQuery(),
				userQueryParameters.getFirstNameQuery(),
				userQueryParameters.getLastNameQuery());
		queryCriteria.add(Restrictions.neOrIsNotNull("userName", substitutedUsername));
		// The unit restriction is applied through a subquery on user ids, so the page query
		// yields one row per user and start and limit count users, not positions.
		DetachedCriteria unitUserIds = DetachedCriteria.forClass(User.class, "unitUser");
		unitUserIds.createAlias("unitUser.positions", "unitPositions");
		unitUserIds.createAlias("unitPositions.organizationalUnit", "unitPositionsOu");
		unitUserIds.add(Restrictions.in("unitPositionsOu.id", organizationalUnits));
		unitUserIds.setProjection(Projections.id());
		queryCriteria.add(Subqueries.propertyIn("id", unitUserIds));
		queryCriteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

		// sortBy is used here as a User property name in the Hibernate order, whereas the
		// in-memory paths sort by a DTO property.
		queryCriteria.addOrder(sortDirection == SortDirection.ASC ? Order.asc(sortBy) : Order.desc(sortBy));
		List<BasicUserInfoDto> foundUsers = userFinder.findByCriteria(queryCriteria, start, limit).stream()
				.map(BasicUserInfoDto::fromEntity)
				.collect(Collectors.toList());
		return new CountedResult<>(total, foundUsers);
	}

	/**
	 * Searches all users by the three terms and excludes the substituted user. The count criteria
	 * carries no order, and the page criteria is ordered and then passed to UserFinder together
	 * with start and limit.
	 */
	private CountedResult<BasicUserInfoDto> getFilteredUsers(UserQueryParameters userQueryParameters, String substitutedUsername, int start, int limit, String sortBy, SortDirection sortDirection){
		DetachedCriteria countCriteria = userCriteriaHelper
				.createQueryCriteria(userQueryParameters.getQuery(), userQueryParameters.getFirstNameQuery(), userQueryParameters.getLastNameQuery());
		countCriteria.add(Restrictions.neOrIsNotNull("userName", substitutedUsername));

		long total = userFinder.count(countCriteria);

		DetachedCriteria queryCriteria = userCriteriaHelper
				.createQueryCriteria(userQueryParameters.getQuery(), userQueryParameters.getFirstNameQuery(), userQueryParameters.getLastNameQuery());
		queryCriteria.add(Restrictions.neOrIsNotNull("userName", substitutedUsername));
		queryCriteria.addOrder(sortDirection == SortDirection.ASC ? Order.asc(sortBy) : Order.desc(sortBy));

		List<BasicUserInfoDto> foundUsers = userFinder.findByCriteria(queryCriteria, start, limit).stream()
				.map(BasicUserInfoDto::fromEntity)
				.collect(Collectors.toList());

		return new CountedResult<>(total, foundUsers);
	}

}
