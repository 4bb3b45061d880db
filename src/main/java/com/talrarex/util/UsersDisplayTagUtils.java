/*
 * Builds one page of the user search table whose display tag id is "group". getUserList reads the
 * page, sort column, order and export flag from the request, takes the search criteria from the
 * SearchUserForm kept in the session, turns them into Hibernate filters and a UserSorter, and asks
 * the user finder for the matching users with their total count. Each User is then flattened into
 * a UserInfo row with its groups and positions joined into text.
 */
package com.talrarex.util;

import com.talrarex.struts.form.SearchUserForm;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.search.SimpleHibernateUserFilter;
import com.valdador.pwfl.administration.user.search.UserPropertyFilter;
import com.valdador.pwfl.administration.user.search.UserSortProperty;
import com.valdador.pwfl.administration.user.search.UserSorter;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.displaytag.util.ParamEncoder;
import org.springframework.web.util.HtmlUtils;

public class UsersDisplayTagUtils {

	public static Boolean isDisplayTagExport(HttpServletRequest request) {
		String exportTypeParameterName = new ParamEncoder("group").encodeParameterName("e");
		String exportParameter = request.getParameter(exportTypeParameterName);
		return StringUtils.isNotEmpty(exportParameter);
	}
	
	public static Integer getPageNumber(HttpServletRequest request) {
		String pageNumberParametername = new ParamEncoder("group").encodeParameterName("p");
		String pageNumber = request.getParameter(pageNumberParametername);
		// A missing page gives 0, which getUserList treats like page 1.
		if (StringUtils.isEmpty(pageNumber)) {
			return 0;
		}
		return Integer.parseInt(pageNumber);
	}

	public static Integer getSortColumnNumber(HttpServletRequest request) {
		String sortColumnNumberParameterName = new ParamEncoder("group").encodeParameterName("s");
		String sortColumnNumberParameter = request.getParameter(sortColumnNumberParameterName);
		if (StringUtils.isNotEmpty(sortColumnNumberParameter)) {
			return Integer.parseInt(sortColumnNumberParameter);
		}
		// Without a sort parameter column 0 is used, which getSortKey maps to the user name.
		return 0;
	}

	public static Boolean isOrderDesc(HttpServletRequest request) {
		String orderDescParamName = new ParamEncoder("group").encodeParameterName("o");
		String orderDescParam = request.getParameter(orderDescParamName);
		if (StringUtils.isNotEmpty(orderDescParam)) {
			// Value "2" means ascending, so this returns false for it and true for any other
			// non-empty value; a missing parameter also gives ascending.
			return !orderDescParam.equals("2");
		}
		return false;
	}
	
	

	private static List<HibernateFilter> prepareFilters(Map<String, String> mapFilters) {
		List<HibernateFilter> filters = new ArrayList<HibernateFilter>();

		// An empty map, which getMapFilters returns when the session holds no search form, yields
		// no filters at all, not even the active filter.
		if (mapFilters != null && !mapFilters.isEmpty()) {
			String userName = mapFilters.get("userId");
			String firstName = mapFilters.get("firstname");
			String lastName = mapFilters.get("lastname");
			String email = mapFilters.get("email");
			String number = mapFilters.get("number");
			String groupName = mapFilters.get("group");
			String positionName = mapFilters.get("positionname");
			String positionSymbol = mapFilters.get("positionsymbol");
			// Boolean.valueOf gives false for a missing or non-"true" value, and since this is a
			// Boolean rather than a String, addFilter always adds it as an equality filter.
			Boolean active = Boolean.valueOf(mapFilters.get("active"));
			
			filters = addFilter(filters, UserPropertyFilter.USERNAME, userName);
			filters = addFilter(filters, UserPropertyFilter.FIRSTNAME, firstName);
			filters = addFilter(filters, UserPropertyFilter.LASTNAME, lastName);
			filters = addFilter(filters, UserPropertyFilter.GROUP_NAME, groupName);
			filters = addFilter(filters, UserPropertyFilter.POSITION_NAME, positionName);
			filters = addFilter(filters, UserPropertyFilter.POSITION_SYMBOL, positionSymbol);
			filters = addFilter(filters, UserPropertyFilter.EMAIL, email);
			filters = addFilter(filters, UserPropertyFilter.NUMBER, number);
			filters = addFilter(filters, UserPropertyFilter.ACTIVE, active);
		}
		return filters;
	}

	private static List<HibernateFilter> addFilter(List<HibernateFilter> filters, UserPropertyFilter property, Object value) {
		if (value instanceof String) {
			String sValue = (String) value;
			// Blank strings add no filter, so an empty search field does not restrict the result.
			if(StringUtils.isNotBlank(sValue)){
				// Values that DBUtils recognises as exact queries become one equality filter on
				// the extracted value; conjunction searches become an AND group holding one
				// case-insensitive like filter per search term; anything else becomes a single
				// case-insensitive like filter.
				if(DBUtils.isExactQuery(sValue)){
					filters.add(new SimpleHibernateUserFilter(property, DBUtils.getExactQueryValue(sValue), FilterOperator.EQ));
				}else if(DBUtils.isConjunctionSearch(sValue)){
					GroupHibernateFilter conjunctionFilter = new GroupHibernateFilter(LogicOperator.AND);
					List<String> searchValues = DBUtils.searchCriteriaForConjunctionLike(DBUtils.conjunctionValuesForLike(sValue));
					List<HibernateFilter> searchFilters = searchValues
					.stream()
					.map(filterValue -> new SimpleHibernateUserFilter(property, filterValue, FilterOperator.ILIKE))
					.collect(Collectors.toList());
					conjunctionFilter.setFilters(searchFilters);
					filters.add(conjunctionFilter);
				} else {
					filters.add(new SimpleHibernateUserFilter(property, DBUtils.searchCriteriaForLike(sValue), FilterOperator.ILIKE));
				}	
			}
			
		} else {
			filters.add(new SimpleHibernateUserFilter(property, value, FilterOperator.EQ));
		}
		// The list passed in is modified and returned, so callers may keep either reference.
		return filters;
	}
	
	public static UserSorter getSorter(boolean bDesc, UserSortProperty sSortKey) {
		UserSorter sorter = new UserSorter();
		sorter.setProperty(sSortKey);
		if (bDesc) {
			sorter.setDirection(SortDirection.DESC);
		} else {
			sorter.setDirection(SortDirection.ASC);
		}
		return sorter;
	}

	public static UserSortProperty getSortKey(int columnNumber) {
		switch (columnNumber) {
			case 0:
				return UserSortProperty.USERNAME;
			case 1:
				return UserSortProperty.FIRSTNAME;
			case 2:
				return UserSortProperty.LASTNAME;
			case 3:
				return UserSortProperty.NUMBER;
			case 4:
				return UserSortProperty.EMAIL;
		}
		// Columns 0 to 4 map to user name, first name, last name, number and email; any other
		// number falls back to user name.
		return UserSortProperty.USERNAME;
	}

	public static CountedResult<UserInfo> getUserList(HttpServletRequest request, Integer pageSize) {
		HttpSession session = request.getSession(false);
		Integer pageNumber = getPageNumber(request);
		Boolean isDisplayTagExport = isDisplayTagExport(request);
		Map<String, String> mapFilters = getMapFilters(session);
		Integer sortColumnNumber = getSortColumnNumber(request);
		Boolean orderDesc = isOrderDesc(request);

		// Page numbers are 1-based here: page 3 with size 25 gives offset 50, while page 0 gives
		// -25 and is clamped to 0.
		Integer offset = (pageNumber - 1) * pageSize;
		if (offset < 0) {
			offset = 0;
		}

		if (isDisplayTagExport) {
			// For an export the finder receives offset 0 and page size 0 instead of the current
			// page window.
			pageSize = offset = 0;
		}

		UserFinder userFinder = FinderFactory.getUserFinder();

		CountedResult<User> users = userFinder.findByFilters(prepareFilters(mapFilters), getSorter(orderDesc, getSortKey(sortColumnNumber)), offset, pageSize);
		List<UserInfo> usersInfoList = users.getData().stream().map(user -> {
			UserInfo info = new UserInfo();
			String sUserName = user.getUserName();
			// Only the user name is HTML-escaped before it goes into the row.
			String sHTMLUSerName = HtmlUtils.htmlEscape(sUserName);
	        info.setM_sUserName(sHTMLUSerName);
			info.setM_sUserFirstName(user.getFirstName());
			info.setM_sUserLastName(user.getLastName());
			info.setM_sUserNumber(user.getNumber());
			info.setM_sUserEmail(user.getEmail());
			info.setM_sUserGroups(getUserGroups(user));
			info.setM_sUserPosition(getUserPositions(user));
			info.setActive(user.isActive());

			return info;

		}).collect(Collectors.toList());

		// The total is the finder's count of all matches, not the number of rows on this page.
		return new CountedResult<>(users.getTotal(), usersInfoList);
	}

	private static Map<String, String> getMapFilters(HttpSession session) {
		Map<String, String> map = new HashMap<>();
		SearchUserForm searchUserForm = (SearchUserForm) session.getAttribute("searchUserForm");
		if(searchUserForm != null){
			map.put("userId", searchUserForm.getSearchUserName());
			map.put("firstname", searchUserForm.getSearchUserFirstName());
			map.put("lastname", searchUserForm.getSearchUserLastName());
			map.put("email", searchUserForm.getSearchUserEmail());
			map.put("number", searchUserForm.getSearchUserNumber());
			map.put("group", searchUserForm.getSearchUserGroupName());
			map.put("positionname", searchUserForm.getSearchUserPosition());
			map.put("positionsymbol", searchUserForm.getSearchUserPositionSymbol());
			// The form's onlyInactive flag is inverted, so ticking it sets active to false and
			// lists inactive users, while leaving it clear restricts the search to active users.
			map.put("active", Boolean.toString(!searchUserForm.isOnlyInactive()));
			return map;
		}else{
			return map;
		}
		
	}

	private static String getUserGroups(User user) {
		List<String> groups = new ArrayList<>();
		for (UserGroup group : user.getGroups()) {
			groups.add(group.getName());
		}
		// Group names are joined with ", "; a user with no groups gets an empty string.
		return StringUtils.join(groups, ", ");
	}
	
	private static String getUserPositions(User user) {
		List<String> positions = new ArrayList<>();
		for (Position position : user.getPositions()) {
			// Each position appears as symbol, dash, name, for example AB - Accountant for symbol
			// AB and name Accountant.
			positions.add(position.getSymbol() + " - " +  position.getName());
		}
		return StringUtils.join(positions, ", ");
	}
}
