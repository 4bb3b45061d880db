/*
 * Lists users for the mapping administration screen, one page at a time, and can filter them by
 * user, group, position, organizational unit or role. execute first reads paging and sorting from
 * the displaytag request parameters into instance fields. It does this inside a lock and copies
 * the results into locals. It then picks a search form: none, a newly submitted one, or the one
 * kept in the session. prepareFilters and addFilter turn that form into Hibernate filters for
 * UserFinder, and ExtendedUserDto.build flattens each user's groups, positions, units and roles
 * into string lists for the view.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.SearchMappingForm;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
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
import com.valdador.pwfl.web.dto.administration.user.UserDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;
import org.springframework.context.i18n.LocaleContextHolder;

public class MapsAdminAction extends Action 
{
	private final Logger log = Logger.getLogger(MapsAdminAction.class);
	//konfiguracja strony
	private int iPageNr = 0;
	/**
	 * Default only until the first setPaging call, which replaces it on every request with the
	 * user's own page size.
	 */
	private int iPageSize = 20;
	
	/**
	 * Zero-based row offset derived in setPaging from the one-based page number.
	 */
	private int iOffset = 0;
	/**
	 * Raw order and sort-column values taken from the request by setPaging and read only by
	 * getSortKey.
	 */
	private String sOrderVal;
	private String sSortColumnNrVal;
	/**
	 * sortKey and bAsc are both set by getSortKey and consumed by getSorter, so getSorter must run
	 * after setPaging.
	 */
	private UserSortProperty sortKey;
	private boolean bAsc;
	
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		HttpSession session = request.getSession(false);
		
		String action = request.getParameter("action");
		// A request parameter takes priority, and a request attribute lets a forwarding action
		// supply the mode instead.
		action = (action != null) ? action : (String)request.getAttribute("action");
		
		UserSorter sorter;
		int offset;
		int pageSize;
		// The fields above are rewritten on each request, so they are set and copied into locals
		// under one lock. The query below then uses values that no other request can change
		// halfway through.
		synchronized (this) {
			setPaging(request);
			sorter = getSorter();
			offset = iOffset;
			pageSize = iPageSize;
		}
		SearchMappingForm filter = null;
		// With no action the stored search is dropped. "filter" stores the submitted form. Any
		// other action, such as "paging", reuses the form already in the session.
		if (action == null) {
			filter = null;
			session.removeAttribute("filter");
		} else if ("filter".equals(action)) {
			filter = (SearchMappingForm) form;
			session.setAttribute("filter", filter);
		} else {
			filter = (SearchMappingForm) session.getAttribute("filter");
		}
		
		UserFinder uf = FinderFactory.getUserFinder();
		// An empty filter list is passed when there is no form, so the search is not narrowed by
		// any form field.
		CountedResult<User> users = uf.findByFilters(prepareFilters(filter), sorter, offset, pageSize);
		
		request.setAttribute("usersList", ExtendedUserDto.build(users.getData()));	
		
		// Holds the total number of matching users, not the size of one page, narrowed from long
		// to int for the table's pager.
		request.setAttribute("iMaxPageSize", (new Long(users.getTotal())).intValue());
		request.setAttribute("iPageSize", pageSize);
		
		
		// A paging request gets only the table fragment, and every other request gets the full
		// page.
		if (action != null && action.equals("paging")) {
			return mapping.findForward("showMapAdmTable");
		} else {
			return mapping.findForward("showMapAdm");
		}
	}
	
	/**
	 * Each non-blank form field adds one filter, in a fixed order, and blank fields add nothing.
	 */
	private List<HibernateFilter> prepareFilters(SearchMappingForm filter) {
		List<HibernateFilter> filters = new ArrayList<HibernateFilter>();
		if (filter != null) {
			String userName 	= filter.getUserid();
			String firstName	= filter.getFirstname();
			String lastName		= filter.getLastname();
			String groupName	= filter.getGroupName();
			String positionName = filter.getPosition();
			String positionSymbol = filter.getPositionSymbol();
			String orgUnitName = filter.getOrganizationalUnit();
			String orgUnitSymbol = filter.getOrganizationalUnitSymbol();
			String roleId = filter.getRole();
			
			filters = addFilter(filters, UserPropertyFilter.USERNAME, userName);
			filters = addFilter(filters, UserPropertyFilter.FIRSTNAME, firstName);
			filters = addFilter(filters, UserPropertyFilter.LASTNAME, lastName);
			filters = addFilter(filters, UserPropertyFilter.GROUP_NAME, groupName);
			filters = addFilter(filters, UserPropertyFilter.POSITION_NAME, positionName);
			filters = addFilter(filters, UserPropertyFilter.POSITION_SYMBOL, positionSymbol);
			filters = addFilter(filters, UserPropertyFilter.ORGANIZATIONALUNIT_NAME, orgUnitName);
			filters = addFilter(filters, UserPropertyFilter.ORGANIZATIONALUNIT_SYMBOL, orgUnitSymbol);
			filters = addFilter(filters, UserPropertyFilter.ROLEID, roleId);
		}
		return filters;
	}
	
	/**
	 * Mutates the given list and returns the same instance, so the reassignments in prepareFilters
	 * do not create a new list.
	 */
	private List<HibernateFilter> addFilter(List<HibernateFilter> filters, UserPropertyFilter property, String value) {
		if (StringUtils.isNotBlank(value)) {
			// An exact-query value is compared with EQ after DBUtils strips its marker. A
			// conjunction value becomes an AND group with one case-insensitive ILIKE per term. Any
			// other value becomes a single ILIKE pattern.
			if (DBUtils.isExactQuery(value)) {
				filters.add(new SimpleHibernateUserFilter(property, DBUtils.getExactQueryValue(value), FilterOperator.EQ));
			} else if (DBUtils.isConjunctionSearch(value)) {
				GroupHibernateFilter conjunctionFilter = new GroupHibernateFilter(LogicOperator.AND);
				List<String> searchValues = DBUtils.searchCriteriaForConjunctionLike(DBUtils.conjunctionValuesForLike(value));
				List<HibernateFilter> searchFilters = 
					searchValues.stream()
						.map(filterValue -> 
							new SimpleHibernateUserFilter(property, filterValue, FilterOperator.ILIKE)
						).collect(Collectors.toList());
				conjunctionFilter.setFilters(searchFilters);
				filters.add(conjunctionFilter);
			} else {
				filters.add(new SimpleHibernateUserFilter(property, DBUtils.searchCriteriaForLike(value), FilterOperator.ILIKE));
			}
		}
		return filters;
	}


	/**
	 * Reads the fields that getSortKey left behind, so it depends on setPaging having run first in
	 * the same locked block.
	 */
	private UserSorter getSorter () {
		UserSorter sorter = new UserSorter();
		sorter.setProperty(sortKey);
		if (bAsc) {
			sorter.setDirection(SortDirection.ASC);
		} else {
			sorter.setDirection(SortDirection.DESC);
		}
		return sorter;
	}
	
	/**
	 * Ascending is reset on each call, and only the value "1" for the order parameter switches to
	 * descending. That value is honoured only when a sort column is present.
	 */
	private UserSortProperty getSortKey() {
		bAsc = true;
		if(!StringUtils.isEmpty(sSortColumnNrVal)){
			// A value that is not numeric makes Integer.valueOf throw NumberFormatException.
			int iSortColumnNrVal = Integer.valueOf(sSortColumnNrVal);
			if(sOrderVal != null && sOrderVal.compareTo("1") == 0){
				bAsc = false;
			}
			// Columns 0, 1 and 2 map to user name, first name and last name. For example, a column
			// of "2" with an order of "1" sorts by last name, descending.
			switch(iSortColumnNrVal){
				case 0:
					return UserSortProperty.USERNAME;
				case 1:
					return UserSortProperty.FIRSTNAME;
				case 2:
					return UserSortProperty.LASTNAME;
			}
		}
		// Any other column number, or no column at all, falls back to sorting by user name.
		return UserSortProperty.USERNAME;
	}
	
	/*
	 * Stronnicowanie
	 */
	private void setPaging(HttpServletRequest request){
		// Needs an existing session, because the page size is looked up by the "username" session
		// attribute.
		log.debug("setPaging");
		HttpSession session = request.getSession(false);
		String username = (String) session.getAttribute("username");
		
		iPageSize =  UsersManagement.getUserDefinedPageSize(username);
		
		// Builds the encoded parameter names that displaytag uses for the table with id "group",
		// under which the page, order and sort values arrive.
		ParamEncoder encoder = new ParamEncoder("group");
		String pageParameter = encoder.encodeParameterName("p");
		String pageNr = request.getParameter(pageParameter);
		
		String orderParameter = encoder.encodeParameterName("o");
		String sortParamater = encoder.encodeParameterName("s");
		
		log.debug("sOrder:"+orderParameter);
		sOrderVal = request.getParameter(orderParameter);
		sSortColumnNrVal = request.getParameter(sortParamater);

		sortKey= getSortKey();
		
		
		log.debug("sOrderVal:" + sOrderVal);
		log.debug("sSortColumnNrVal:" + sSortColumnNrVal);
	
		// jesli nie klikano na strony to zaczynamy od 0

		if (pageNr != null && !pageNr.equals("")) {
			// A page number that is not numeric makes parseInt throw NumberFormatException.
			iPageNr = Integer.parseInt(pageNr);
		} else {
			iPageNr = 0;
		}

		// Pages are one-based. Page 3 with a page size of 20 gives an offset of 40, and page 1
		// gives 0. A missing page is taken as 0, which gives -20 and is clamped to 0.
		iOffset = ((iPageNr - 1) * iPageSize);
		if (iOffset < 0) {
			iOffset = 0;
		}
	
		
	}
	
	/**
	 * Lombok generates the accessors, and its equality also compares the UserDto fields.
	 */
	@Data
	@EqualsAndHashCode(callSuper = true)
	public static class ExtendedUserDto extends UserDto {
		private List<String> groupsName;
		private List<String> positionsName;
		private List<String> positionsSymbol;
		private List<String> rolesName;
		private List<String> rolesId;
		private List<String> organizationalUnitsName;
		private List<String> organizationalUnitsSymbol;

		/**
		 * The locale is fixed once per call, so every role name in one result is translated into
		 * the same language.
		 */
		public static List<ExtendedUserDto> build(List<User> users) {
			List<ExtendedUserDto> wrappedUsers = new ArrayList<>();
			I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
			for (User user : users) {
				ExtendedUserDto userDto = new ExtendedUserDto();
				userDto.setUserName(user.getUserName());
				userDto.setFirstName(user.getFirstName());
				userDto.setLastName(user.getLastName());
				userDto.setEmail(user.getEmail());
				userDto.setNumber(user.getNumber());

				Set<UserGroup> groups = user.getGroups();
				List<String> wrappedGroupsName = new ArrayList<>();
				for (UserGroup group : groups) {
					wrappedGroupsName.add(group.getName());
				}
				userDto.setGroupsName(wrappedGroupsName);

				Set<Position> positions = user.getPositions();
				List<String> wrappedPositionsName = new ArrayList<>();
				List<String> wrappedPositionsSymbol = new ArrayList<>();
				List<String> wrappedRolesName = new ArrayList<>();
				List<String> wrappedRolesId = new ArrayList<>();
				List<String> wrappedOrganizationalUnitsName = new ArrayList<>();
				List<String> wrappedOrganizationalUnitsSymbol = new ArrayList<>();
				for (Position position : positions) {
					wrappedPositionsName.add(position.getName());
					wrappedPositionsSymbol.add(position.getSymbol());
					OrganizationalUnit ou = position.getOrganizationalUnit();
					// Unit entries are added only for positions that have a unit, so the unit
					// lists can be shorter than the position lists and do not line up with them by
					// index.
					if (ou != null) {
						wrappedOrganizationalUnitsName.add(position.getOrganizationalUnit().getName());
						wrappedOrganizationalUnitsSymbol.add(position.getOrganizationalUnit().getSymbol());
					}

					Set<Role> roles = position.getRoles();
					for (Role role : roles) {
						String translatedRoleName = role.getRoleName();
						String processDefId = role.getProcessDefId();
						// A role tied to a process is translated with a
						// package-process-participant key, and any other role with a
						// package-participant key.
						if (processDefId != null) {
							translatedRoleName = xpdl.getString(XpdlKey.forPackage(role.getPackageId())
									.forProcess(processDefId)
									.forParticipant(role.getRoleId()).getKey());
						} else {
							translatedRoleName = xpdl.getString(XpdlKey.forPackage(role.getPackageId())
									.forParticipant(role.getRoleId()).getKey());
						}
						// Roles are gathered across all positions, so a role held through two
						// positions appears twice. rolesName and rolesId always stay aligned by
						// index.
						wrappedRolesName.add(translatedRoleName);
						wrappedRolesId.add(role.getRoleId());
					}
				}
				userDto.setPositionsName(wrappedPositionsName);
				userDto.setPositionsSymbol(wrappedPositionsSymbol);
				userDto.setRolesName(wrappedRolesName);
				userDto.setRolesId(wrappedRolesId);
				userDto.setOrganizationalUnitsName(wrappedOrganizationalUnitsName);
				userDto.setOrganizationalUnitsSymbol(wrappedOrganizationalUnitsSymbol);
				wrappedUsers.add(userDto);
			}

			return wrappedUsers;
		}
	}
}
