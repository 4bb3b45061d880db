/*
 * Lists delegations (substitutions) on a paged, sortable page for the user stored in the session.
 * execute validates the entered dates first; valid dates lead to a filtered search, invalid ones
 * to an unfiltered listing with an error message. findSubstitutions picks a scope from the
 * DELEGATION_TYPE parameter: all, the user's own, or the user's organizational units with or
 * without sub-units. Administrators always get the all scope. buildFilters and buildDateFilter
 * turn the form fields into an AND group of Hibernate filters, and the finder returns one page
 * plus the total count, which end up in request attributes.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.form.UserDelegationForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DisplayTagUtils;
import com.talrarex.util.sort.properties.SubstitutionSortProperty;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionProperty;
import com.valdador.pwfl.administration.substitution.SubstitutionType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * <p>Akcja która pozwala wyszukać delegacje z uwzględnieniem daty wykonania</p>
 * <p>Połączona jest ze stroną SearchDelegation</p>
 */
public class SearchDelegationAction extends Action {

	Logger log = Logger.getLogger(SearchDelegationAction.class);
	
	/**
	 * Needs a session with a "username" attribute; without one the request is forwarded to
	 * "disconnect" before anything is read.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// false keeps a missing session from being created, so an expired login is detected
		// instead of hidden.
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		}
		String userName = (String) session.getAttribute("username");
		// Only a FULL result counts as admin, and admin mode later forces the ALL scope whatever
		// DELEGATION_TYPE says.
		boolean adminMode = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), userName, false, false) == Authorization.FULL;
		
	    UserDelegationForm substitutionForm = (UserDelegationForm)form;
		
		// On failure validateDate has already put "messageType" and "message" on the request,
		// which the page shows above the fallback list.
		boolean validDate = validateDate(substitutionForm.getStartDate(), substitutionForm.getFinishDate(), request);
	
		//paging params
		Integer pageSize = DisplayTagUtils.getUserPageSize(userName);
		// "substitution" is the table id whose page and sort parameters are read from the request.
		Integer pageNr = DisplayTagUtils.getPageNumber(request, "substitution");
		Integer pageStartIndex = DisplayTagUtils.getStartIndex(pageNr, pageSize);
		//sort params
		Sorter pageSorter = DisplayTagUtils.getSorter(request, "substitution", SubstitutionSortProperty.class);
		// Total number of matching rows, not a page size; the paging tag uses it to compute the
		// page count.
		long maxPageSize = 0;
		
		//sprawdzenie daty
		if(validDate){
			// The keys must match the ones buildFilters reads; a missing key reaches it as null.
			Map<String, String> substitionsDataMap = new HashMap<String, String>();
			substitionsDataMap.put("processDefId", substitutionForm.getProcessName());
			substitionsDataMap.put("roleId", substitutionForm.getParticipantName());
			substitionsDataMap.put("substituted", substitutionForm.getUsernameId());
			substitionsDataMap.put("substitute", substitutionForm.getDelegatedUserName());
			substitionsDataMap.put("startDate", substitutionForm.getStartDate());
			substitionsDataMap.put("finishDate", substitutionForm.getFinishDate());
			
			//read substitutions
			CountedResult<Substitution> results = findSubstitutions(userName, adminMode, substitionsDataMap, 
			    		pageSorter, pageStartIndex, pageSize);
			// Entities are converted to DTOs before going to the view.
			List<SubstitutionDto> substitutionsDto = UserDelegationsAction.buildSubstitutions(results.getData());
			request.setAttribute("alDelegations", substitutionsDto);
			maxPageSize = results.getTotal();
		}
		else {
			// search
			CountedResult<Substitution> substitutions = UserDelegationsAction.findSubstitutions(userName, adminMode, 
					pageSorter, pageStartIndex, pageSize);
			// Invalid dates fall back to the plain listing, so every form criterion is ignored,
			// not only the dates.
			List<SubstitutionDto> substitutionsDto = UserDelegationsAction.buildSubstitutions(substitutions.getData());
			request.setAttribute("alDelegations", substitutionsDto);
			maxPageSize = substitutions.getTotal();
		}
		
		request.setAttribute("requestURI", "/SearchDelegation.do");
		request.setAttribute("pageSize", pageSize);
		// Passed as a String, while pageSize is passed as an Integer.
		request.setAttribute("maxPageSize", String.valueOf(maxPageSize));
		return mapping.findForward("showSearchedDelegations");
	}

	/**
	 * <p>Metoda odpowiedzialna za wyszukanie delegacji.</p>
	 * <p>Rodzaj wyszukiwanych delegacji jest sterowany parametrem
	 * {@link DefinedSystemParameter#DELEGATION_TYPE}</p>
	 * @param userName
	 * @param adminMode
	 * @param filters
	 * @param sorter
	 * @param start
	 * @param limit
	 * @return
	 */
    private CountedResult<Substitution> findSubstitutions(String userName,
    		boolean adminMode, Map<String, String> filters, 
    		Sorter sorter, Integer start, Integer limit) {
    	
        // Chooses a query strategy by scope and always returns one page with its total count.
        SubstitutionFinder sf = FinderFactory.getSubstitutionFinder();
    	
        if (sorter == null) {
        	// Without a sort chosen on the page, rows come highest id first.
        	sorter = new Sorter(SubstitutionProperty.ID.getProperty(), SortDirection.DESC);
        }
    	Pagination pagination = Pagination.create(sorter, start, limit);
    	
        String displayType = getDisplayType(adminMode);
        // Null when no period is configured; otherwise the earliest start date any search may
        // reach.
        LocalDate fromDate =  getSubstitutionsPeriod();

        //WSZYSTKIE - bez ograniczenia na użytkownika
		if (displayType.equals(SubstitutionType.ALL.toString())) {
			// ALL scope: form values are applied as given, with no restriction to the logged-in
			// user.
			return sf.findByFilters(buildFilters(filters, userName, displayType, fromDate), pagination);
		}
		//UŻYTKOWNICY ZALOGOWANEGO UŻYTKOWNIKA
		else if (displayType.equals(SubstitutionType.USER.toString())) {
			return findForUser(filters, userName, displayType, fromDate, pagination);
		}
		//OU
		else if (displayType.equals(SubstitutionType.OU.toString())) {
			//lista użytkowników dla których ma zadelegowane dla OU
			return findForUserOus(filters, userName, fromDate, pagination, false);
	    }
		//OU i podrzędne
		else if (displayType.equals(SubstitutionType.SUBOU.toString())) {
			//lista użytkowników ze struktury
			return findForUserOus(filters, userName, fromDate, pagination, true);
		}
		else {
			// Any DELEGATION_TYPE value other than the four handled names stops the search with a
			// ServiceException.
			throw new ServiceException("Nieobsługiwana wartość parametru DelegationType: " + displayType);
		}
    }

    /**
     * <p>Metoda odpowiedzialna za wyszukiwanie delegacji dla zalogowanego 
     * użytkownika
     * @param filters - delegacja dla których szkujemy
     * @param userName - zalogowany użytkownik
     * @param displayType - Rodzaj wyszukiwanych delegacji
     * @param fromDate
     * @param pagination
     * @return
     */
    private CountedResult<Substitution> findForUser(Map<String, String> filters, String userName,
			String displayType, LocalDate fromDate, Pagination pagination) {
        
    	// USER scope: only delegations where the logged-in user is the substituted or the
    	// substitute person.
    	SubstitutionFinder sf = FinderFactory.getSubstitutionFinder();
    	
		String substituted = filters.get("substituted");
		String substitute = filters.get("substitute");
		
		//wyszukiwane delegacje dotyczą wyłącznie innych użytkowników
		if (StringUtils.isNotBlank(substituted) && !substituted.equals(userName) && !substituted.contains("*") &&
		    StringUtils.isNotBlank(substitute) && !substitute.equals(userName) && !substitute.contains("*")) {
			// When both fields hold exact names and neither is the user's, no row could involve
			// the user, so an empty result is returned without querying. For example, user U
			// searching substituted A and substitute B gets nothing, while "A*" would still go to
			// the query.
			return new CountedResult<Substitution>();
		}
		return sf.findByFilters(buildFilters(filters, userName, displayType, fromDate), pagination);
	}

	/**
     * <p>Wyszukuje delegacje dla Ou.</p>
     * 
     * @param filters
     * @param userName
     * @param fromDate
     * @param pagination
     * @param includeSubOus - czy szukać dla OU podrzędnych
     * @return
     */
	private CountedResult<Substitution> findForUserOus(
			Map<String, String> filters, String userName,
			LocalDate fromDate, Pagination pagination, boolean includeSubOus) {
    	// Unit scope: delegations whose substituted or substitute person holds a position in one
    	// of the user's units.
    	SubstitutionFinder sf = FinderFactory.getSubstitutionFinder();
    	OrganizationalUnitFinder ouFinder = FinderFactory.getOrganizationalUnitFinder();
    	
		List<OrganizationalUnit> ous = new ArrayList<OrganizationalUnit>();

		if (includeSubOus) {
			// With sub-units, the units come from the user's structure, not only the ones the user
			// belongs to.
			ous = ouFinder.getSubOrganizationalUnitsForUser(userName);
		} else {
			ous = ouFinder.findByUserName(userName, new String[0]);
		}

		// Only ids are needed, for the IN restrictions below.
		List<Long> ouIds = new ArrayList<Long>(ous.size());
		for (OrganizationalUnit ou: ous ) {
			ouIds.add(ou.getId());
		}
		//użytkownik ma przydzielone ou
		if (CollectionUtils.isNotEmpty(ouIds)) { 
			//użytkownicy ze struktury
			DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
            // The two IN conditions are ORed, so a match on either side is enough.
            Disjunction or = Restrictions.disjunction();

			dc.createAlias("substituted", "substituted");
			// Outer joins keep people without positions in the join; the IN condition on the other
			// side can still match.
			dc.createAlias("substituted.positions", "substitutedPositions", JoinType.LEFT_OUTER_JOIN);
			dc.createAlias("substitutedPositions.organizationalUnit", "substitutedOu", JoinType.LEFT_OUTER_JOIN);
			or.add(Restrictions.in("substitutedOu.id", ouIds));	
			
			dc.createAlias("substitute", "substitute");
			dc.createAlias("substitute.positions", "substitutePositions", JoinType.LEFT_OUTER_JOIN);
			dc.createAlias("substitutePositions.organizationalUnit", "substituteOu", JoinType.LEFT_OUTER_JOIN);
			or.add(Restrictions.in("substituteOu.id", ouIds));
			
			// Outer join so delegations without a role are not dropped by the join; filters on
			// role properties can use this alias.
			dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);
			
			dc.add(or);

			// ALL is passed so the form's user fields act as plain filters; the unit restriction
			// above replaces the forced restriction to the logged-in user.
			GroupHibernateFilter gf = buildFilters(filters, userName, SubstitutionType.ALL.toString(), fromDate);
			dc.add(gf.buildCriterion());
			
			// JOIN fetching loads both users and the role in the same query instead of one query
			// per row.
			dc.setFetchMode("substituted", FetchMode.JOIN);
			dc.setFetchMode("substitute", FetchMode.JOIN);
			dc.setFetchMode("role", FetchMode.JOIN);
			
	        return sf.getCountedResult(dc, pagination);
		}
		else {
			// A user with no units falls back to the USER scope, seeing only their own
			// delegations.
			return findForUser(filters, userName, SubstitutionType.USER.toString(), fromDate, pagination);
		}
	}
	
	/**
	 * Builds one AND group: process, role, dates, then the user conditions for the scope.
	 */
	private GroupHibernateFilter buildFilters(Map<String, String> substitionsDataMap, 
			String userName, String displayType, LocalDate fromDate) {
		GroupHibernateFilter filters = new GroupHibernateFilter();
		filters.setLogicOperator(LogicOperator.AND);

		String sProcessDefId = substitionsDataMap.get("processDefId");
		String sRoleId = substitionsDataMap.get("roleId");
		String sSubstituted = substitionsDataMap.get("substituted");
		String sSubstitute = substitionsDataMap.get("substitute");
		String sStartDate = substitionsDataMap.get("startDate");
		String sFinishDate = substitionsDataMap.get("finishDate");

		buildFilter(filters, SubstitutionProperty.PROCESSDEFID, sProcessDefId);

		// The role filter is applied only when neither the process nor the role is the "*"
		// wildcard.
		if (!sProcessDefId.equals("*") && !sRoleId.equals("*")) {
			buildFilter(filters, SubstitutionProperty.ROLE_ID, sRoleId);
		}
		
		//filtr na date
		buildDateFilter(filters, sStartDate, sFinishDate, fromDate);
		
		//ALL
		if (displayType.equals(SubstitutionType.ALL.toString())) {
			buildFilter(filters, SubstitutionProperty.SUBSTITUTED_USERNAME, sSubstituted);
			buildFilter(filters, SubstitutionProperty.SUBSTITUTE_USERNAME, sSubstitute);
		} else {
			/*
			 * uwaga:
			 * 1. Jeżeli sSubstituted jest puste i sSubstitute równe zalogowanemu - wyszukiwanie bez ograniczenia
			 * 2. Jeżeli sSubstitute jest puste i sSubstituted równe zalogowanemu - wyszukiwanie bez ograniczenia
			 */
			if (StringUtils.isBlank(sSubstituted) && StringUtils.isBlank(sSubstitute)) {
				// With both user fields blank, the user must appear on either side.
				GroupHibernateFilter orUserFilters = new GroupHibernateFilter();
				orUserFilters.setLogicOperator(LogicOperator.OR);
				orUserFilters.addFilter(new SimpleHibernateFilter(SubstitutionProperty.SUBSTITUTED_USERNAME.getProperty(), userName, FilterOperator.EQ));
				orUserFilters.addFilter(new SimpleHibernateFilter(SubstitutionProperty.SUBSTITUTE_USERNAME.getProperty(), userName, FilterOperator.EQ));
				
				filters.addFilter(orUserFilters);
			}
			else {
				// A blank side defaults to the user unless the user already fills the other side.
				// Substitute X gives "from user to X". Substituted = user leaves the substitute
				// unrestricted, so all of the user's outgoing delegations match.
				if (StringUtils.isBlank(sSubstituted) && !userName.equals(sSubstitute)) {
					sSubstituted = userName;
				}
				if (StringUtils.isBlank(sSubstitute) && !userName.equals(sSubstituted)) {
					sSubstitute = userName;
				}
				
				buildFilter(filters, SubstitutionProperty.SUBSTITUTED_USERNAME, sSubstituted);
				buildFilter(filters, SubstitutionProperty.SUBSTITUTE_USERNAME, sSubstitute);
				// Wildcards or patterns on both sides still keep results to the logged-in user.
				if (!userName.equals(sSubstituted) && !userName.equals(sSubstitute)) {
					GroupHibernateFilter orUserFilters = new GroupHibernateFilter();
					orUserFilters.setLogicOperator(LogicOperator.OR);
					orUserFilters.addFilter(new SimpleHibernateFilter(SubstitutionProperty.SUBSTITUTED_USERNAME.getProperty(), userName, FilterOperator.EQ));
					orUserFilters.addFilter(new SimpleHibernateFilter(SubstitutionProperty.SUBSTITUTE_USERNAME.getProperty(), userName, FilterOperator.EQ));
					filters.addFilter(orUserFilters);
				}
			}
		}
		return filters;
	}

	/**
	 * Adds the start and finish conditions; form values must be ISO dates that LocalDate can
	 * parse.
	 */
	private void buildDateFilter(GroupHibernateFilter filters, String sStartDate, String sFinishDate, 
			LocalDate fromDate) {
		LocalDate startDate = null; 
		LocalDate finishDate = null; 
		
		if (StringUtils.isNotBlank(sStartDate)) {
			startDate = new LocalDate(sStartDate);
		}
		if (StringUtils.isNotBlank(sFinishDate)) {
			finishDate = new LocalDate(sFinishDate);
		}
		// The configured period raises the start bound. If today minus 30 days is later than the
		// form's start date, or no start was given, it becomes the start.
		if (fromDate != null && (startDate == null || startDate.isBefore(fromDate))) {
			startDate = fromDate;
		}
		if (startDate != null || finishDate != null) {
			// Compared as epoch millis of local midnight, so a delegation starting any time on the
			// start day matches with GE.
			if (startDate != null) {
		        //to milis do porównania
				filters.addFilter(new SimpleHibernateFilter(SubstitutionProperty.START_DATE.getProperty(), 
						startDate.toDateTimeAtStartOfDay().getMillis(),
						FilterOperator.GE));
			}
			if (finishDate != null) {
				// Delegations without a finish date always pass the finish bound, since they count
				// as still running.
				GroupHibernateFilter orFinishDateFilters = new GroupHibernateFilter();
				orFinishDateFilters.setLogicOperator(LogicOperator.OR);
				orFinishDateFilters.addFilter(new SimpleHibernateFilter(SubstitutionProperty.FINISH_DATE.getProperty(), null, FilterOperator.ISNULL));
		        //Dodanie jednego dnia do daty zakończenia, bo w filtrach używany jest LT, a nie LE 
		        orFinishDateFilters.addFilter(new SimpleHibernateFilter(SubstitutionProperty.FINISH_DATE.getProperty(), 
		        		finishDate.plusDays(1).toDateTimeAtStartOfDay().getMillis(),
		        		FilterOperator.LT));
		        filters.addFilter(orFinishDateFilters);
			}
		}
	}
	
	/**
	 * Equality is the default; a value containing "*" still becomes LIKE.
	 */
	private void buildFilter(GroupHibernateFilter filters, SubstitutionProperty property, Object value) {
		buildFilter(filters, property, value, FilterOperator.EQ);
	}
	
	private void buildFilter(GroupHibernateFilter filters, SubstitutionProperty property, Object value, FilterOperator op) {
		if (value instanceof String) {
			String sValue = (String)value;
			// Blank or a lone "*" adds no condition, so the field matches everything.
			if (StringUtils.isNotBlank(sValue) && !sValue.equals("*")) {
				//zmiana * na % dla sql-a
				if (sValue.contains("*")) {
					// "ab*c" becomes LIKE "ab%c"; the given operator is then ignored.
					sValue = sValue.replace("*", "%");
					filters.addFilter(new SimpleHibernateFilter(property.getProperty(), sValue, FilterOperator.LIKE));
				} else {
					filters.addFilter(new SimpleHibernateFilter(property.getProperty(), sValue, op));
				}
			}
		}
		else {
			// Non-String values, null included, are added with the given operator unchanged.
			filters.addFilter(new SimpleHibernateFilter(property.getProperty(), value, op));
		}
	}
	
	private static String getDisplayType(boolean adminMode) {
		
		// Stored values are later compared with the SubstitutionType names in findSubstitutions.
		String displayType = SystemProperties.getString(DefinedSystemParameter.DELEGATION_TYPE);
		//Admin - wszytskie
		if (displayType == null || adminMode) {
			displayType = SubstitutionType.ALL.toString();
		}
		return displayType;
	}
	
	/**
	 * Returns today minus the configured number of days, or null when SUBSTITUTIONS_PERIOD is
	 * unset (no lower bound). A period of 30 gives the date 30 days before today.
	 */
	private static LocalDate getSubstitutionsPeriod() {
		
		Long period = SystemProperties.getLong(DefinedSystemParameter.SUBSTITUTIONS_PERIOD);
		if (period == null) {
			return null;
		} else {
			try {
				Integer days = period.intValue();
				LocalDate date = new LocalDate();
				date = date.minusDays(days);
				return date;
			} catch (NumberFormatException e) {
				throw new ServiceException("Parametr SubstitutionsPeriod ma nieprawidłową wartość.");
			}
		}
	}
	
	/**
	 * The finish date is checked only when the start is well formed, so the message names the
	 * first bad field. Blank fields pass, and the order check needs both.
	 */
	private boolean validateDate(String sStartDate, String sFinishDate, HttpServletRequest request) {
		
		boolean validDate = validateDateFormat(sStartDate, true, request);
		if (validDate) {
			validDate = validateDateFormat(sFinishDate, false, request);
		}
		if (validDate && StringUtils.isNotBlank(sStartDate) && StringUtils.isNotBlank(sFinishDate)) {
			LocalDateTime startDate = new LocalDateTime(sStartDate);
			LocalDateTime finishDate = new LocalDateTime(sFinishDate);
			// Equal dates pass; only a finish strictly before the start is rejected.
			if (finishDate.isBefore(startDate)) {
				request.setAttribute("messageType", "error");
				request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.erlier.than.start"));
				validDate = false;
			}
		}
		return validDate;
	}
	
	/**
	 * Returns true for blank input; on failure it leaves a field-specific message on the request.
	 */
	private boolean validateDateFormat(String date, boolean isStartDate, HttpServletRequest request) {
	    //sprawdzenie daty
		try {
			if (StringUtils.isNotBlank(date)) {
				// The parsed value is discarded; only the exception matters.
				new LocalDateTime(date);
			}
			return true;
		}
		catch (IllegalFieldValueException ife) {
			request.setAttribute("messageType", "error");
			if (isStartDate) {
				request.setAttribute("message", MessageHelper.getMessage("substitution.start.date.incorrect"));
			} else {
				request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.incorrect"));
			}
			return false;
		}
		catch (IllegalArgumentException iae) {
			request.setAttribute("messageType", "error");
			if (isStartDate) {
				request.setAttribute("message", MessageHelper.getMessage("substitution.start.date.incorrectFormat", "YYYY-MM-DD"));
			} else {
				request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.incorrectFormat", "YYYY-MM-DD"));
			}
			return false;
		}
		catch (Exception e) {
			request.setAttribute("messageType", "error");
			if (isStartDate) {
				request.setAttribute("message", MessageHelper.getMessage("substitution.start.date.incorrect"));
			} else {
				request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.incorrect"));
			}
			return false;
		}
	}	
}
