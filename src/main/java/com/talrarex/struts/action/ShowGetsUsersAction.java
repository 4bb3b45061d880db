/*
 * A Struts action that builds one page of users for a user-picker table and forwards to one of two
 * views. The request's userType picks the source. For delegation, the list comes from a
 * substitution hook, a configured custom class, the delegating user's organizational units, or all
 * users. For ouUsers it is users sharing the caller's units, for allUsers a database query, and
 * otherwise a native SQL search built from request fields. Paging and sorting come from the
 * displaytag parameters of the "shortgroup" table and the user's page-size setting. The page, its
 * total and the destination go out as request attributes.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.query.NamedParametersQuery;
import com.talrarex.util.Tools;
import com.talrarex.util.UserInfo;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.delegation.DelegationUsers;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionHook;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.tags.TableTagParameters;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class ShowGetsUsersAction extends Action {
    public static Logger log = Logger.getLogger( ShowGetsUsersAction.class);

    /**
     * Fetched from the Spring context when the action object is created; execute uses it only to
     * reach the SubstitutionHook.
     */
    private HookRegistry hr = SpringContext.getBean( HookRegistry.class );



    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        log.info("******************************ShowGetsUsersAction********************");

        // Needs an existing session holding "username", since getSession(false) does not create
        // one.
        HttpSession session = request.getSession(false);
        String sUserName = (String) session.getAttribute("username");
        String sQuerry="";

        String userType = request.getParameter("userType");
        String destination = request.getParameter("destination");

        String groupId = request.getParameter("groupId");
        List<UserInfo> alUserList = null;

        UserFinder userFinder = SpringContext.getBean( UserFinder.class );
        UserSettingsService userSettingsService = SpringContext.getBean(UserSettingsService.class);

        if (userType == null) userType = "";
        Map<String, Object> params = null;

        // The page number arrives under displaytag's encoded name for the "shortgroup" table; when
        // it is absent, page 1 is used.
        String pageNumberParam = request.getParameter( new ParamEncoder("shortgroup").encodeParameterName( TableTagParameters.PARAMETER_PAGE ) );
        // Page size comes from the settings of the user in the current UserContext, not from the
        // session attribute read above.
        int pageSize = userSettingsService.getUserPageSize( UserContext.current().getUser().getUserName() );
        int pageNumber = pageNumberParam != null ? Integer.parseInt( pageNumberParam ) : 1;
        // Zero-based offset of the first row: page 3 with a page size of 20 gives start 40.
        int start = (pageNumber-1)*pageSize;

        String sortByParam = request.getParameter( new ParamEncoder("shortgroup").encodeParameterName( TableTagParameters.PARAMETER_SORT ) );
        String sortDirectionParam = request.getParameter( new ParamEncoder("shortgroup").encodeParameterName( TableTagParameters.PARAMETER_ORDER ) );

        // With no sort parameter, the list sorts by userName, ascending.
        String sortBy = sortByParam != null ? getSortByName( sortByParam ) : "userName";
        SortDirection sortDirection = sortDirectionParam != null ? getSortDirection( sortDirectionParam ): SortDirection.ASC;

        if(userType.equalsIgnoreCase("delegation")){
            String delegationUsernameId = request.getParameter("delegationUsernameId");
        	if(StringUtils.isNotBlank(delegationUsernameId)){
                 // A null result means the hook gave no answer and the configured fallbacks are
                 // tried; an empty list is kept as it is.
                 List<User> users = hr.invoke(SubstitutionHook.class).getSubstitutes( sUserName, delegationUsernameId );

                 if(users==null) {
                     // Sprawdzamy parametr konfiguracyjny: "Delegation.UserListType"
                     String userListType = SystemProperties.getString( DefinedSystemParameter.DELEGATION_USERLISTTYPE );
                     // Null here only when no custom class is configured; a custom class that
                     // fails to load yields an empty list, which skips the fallbacks below.
                     alUserList = getDelegationUserList(request,sUserName,delegationUsernameId,destination, userListType);

                     if (alUserList == null) {
                         if (userListType != null && userListType.compareToIgnoreCase( "ouUsers" ) == 0) {
                             // Uses the units of the delegating user, not of the logged-in user,
                             // and switches userType so the list is later paged in memory.
                             alUserList = getOrgUnitsUserList(delegationUsernameId, destination);
                             userType = "ouUsers";
                         } else {
                             // An unrecognised setting is only logged; it still falls through to
                             // the all-users list.
                             if(!Tools.isNullOrEmpty(userListType) && !userListType.equalsIgnoreCase( "allUsers" )) {
                                 log.warn("Błąd w pliku shark.conf. Delegation.UserListType ma nieprawidłową wartość");
                             }
                             // The database returns only the requested page; when groupId is set
                             // it replaces destination as the special value and is exposed to the
                             // view.
                             alUserList = userFinder.findByCriteria(getDetachedCriteria(sortBy, sortDirection), start, pageSize, true).stream()
                             		.map(user1 -> {
                                         UserInfo userInfo1 = UserInfo.fromEntity( user1 );
                                         userInfo1.setM_sSpecialValue( destination );
                                         if (StringUtils.isNotBlank( groupId )) {
                                             userInfo1.setM_sSpecialValue( groupId );
                                             request.setAttribute( "groupId", groupId );
                                         }
                                         return userInfo1;
                                     } )
                                     .collect( Collectors.toList());                                 
                             // Marks the list as already paged by the database, which keeps the
                             // full row count and decides the forward at the end.
                             userType = "allUsers";
                         }
                     }
                 } else {
                     alUserList = new ArrayList<UserInfo>();
                     for (User user : users) {
                         UserInfo userInfo = UserInfo.fromEntity( user );
                         userInfo.setM_sSpecialValue( destination );
                         alUserList.add( userInfo );
                     }
                 }

                 if(alUserList != null) {
                     // Removes the delegating user so they cannot be picked as their own
                     // substitute.
                     alUserList = alUserList.stream().filter( user1 -> !user1.getM_sUserName().equals( delegationUsernameId )).collect( Collectors.toList());
                 }
             }else{
                 log.warn("Błąd - brak nazwy użytkownika, dla którego wybieramy zastępcę.");
             }
        }
        else if(userType.equalsIgnoreCase("ouUsers")) {
        	alUserList = getOrgUnitsUserList(sUserName, destination);
        }
        else if(userType.equalsIgnoreCase("allUsers")) {
            alUserList = userFinder.findByCriteria(getDetachedCriteria(sortBy, sortDirection), start, pageSize, true).stream().map(user -> {
                     UserInfo userInfo = UserInfo.fromEntity( user );
                     userInfo.setM_sSpecialValue( destination );
                     if (StringUtils.isNotBlank( groupId )) {
                         userInfo.setM_sSpecialValue( groupId );
                         request.setAttribute( "groupId", groupId );
                     }
                     return userInfo;
                 } )
                 .collect( Collectors.toList());
        }			
        else {
        	params = new HashMap<String, Object>();
            // The search path fills params and returns SQL; the rows are fetched and paged further
            // down.
            sQuerry = getSearchUsersQuery(request, params);
        }

        // Counts every User row with no filter. This is the pager total for lists paged by the
        // database; other lists are paged in memory and use their own size.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass( User.class );
        // Kept as the total only for the allUsers case; every other list replaces it with its own
        // size.
        int resultSize = (int)  userFinder.count(detachedCriteria);
        if(alUserList != null && !userType.equalsIgnoreCase("allUsers")) {
            resultSize = alUserList.size();
            // In-memory paging: 45 unit users on page 3 with size 20 give resultSize 45 and 5 rows
            // (indexes 40 to 44).
            alUserList = alUserList.stream().skip( start ).limit( pageSize )
                    .collect( Collectors.toList() );
        }

        // sQuerry is non-empty only on the search path, so this replaces any earlier list.
        if(!Tools.isNullOrEmpty(sQuerry)){
            alUserList = getUserListFromQuerry(request,sQuerry, params, groupId, destination);
            resultSize = alUserList.size();
            // The search rows are sorted here, with the same key as the database sort, before
            // being cut to the page.
            alUserList = alUserList.stream().sorted( getComparator( sortBy, sortDirection ) )
                    .skip( start ).limit( pageSize )
                    .collect( Collectors.toList() );
        }

        request.setAttribute("userList", alUserList);
        request.setAttribute("resultSize", resultSize);
        request.setAttribute("destination", destination);

        // A missing parameter parses to false.
        boolean tableAction = Boolean.valueOf( request.getParameter( "tableAction" ) );
        // The first opening of the all-users list goes to the search view; paging or sorting that
        // table, and every other list type, go to the results view.
        if(userType.compareToIgnoreCase("allUsers") == 0 && !tableAction ) {
            return mapping.findForward("showSearchUser");
        } else {
            return mapping.findForward( "showSearchedUser" );
        }
    }

    /**
     * Sorts the search results on the same property the database sort would use. A null first or
     * last name sorts before other names.
     */
    private Comparator<? super UserInfo> getComparator(String sortBy, SortDirection sortDirection) {
        Comparator<UserInfo> comparator;
        // Unknown sort keys fall back to the user name, matching getSortByName's default.
        switch (sortBy) {
            case "firstName":
                comparator = Comparator.comparing( UserInfo::getM_sUserFirstName, Comparator.nullsFirst( Comparator.naturalOrder() ) );
                break;
            case  "lastName":
                comparator = Comparator.comparing( UserInfo::getM_sUserLastName, Comparator.nullsFirst( Comparator.naturalOrder() ) );
                break;
            default:
                // The user-name comparator has no null handling, unlike the two name comparators.
                comparator = Comparator.comparing( UserInfo::getM_sUserName );
                break;
        }

        // Reversing the comparator also reverses nullsFirst, so in descending order null names
        // move to the end.
        comparator = sortDirection == SortDirection.ASC ? comparator : comparator.reversed();

        return comparator;
    }

    /**
     * Builds an unfiltered User criteria ordered by sortBy, which must be a User property name
     * such as the three produced by getSortByName.
     */
    private DetachedCriteria getDetachedCriteria(String sortBy, SortDirection sortDirection) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass( User.class );
        Order order = sortDirection == SortDirection.ASC ? Order.asc( sortBy ) : Order.desc( sortBy );
        detachedCriteria.addOrder(order );
        return detachedCriteria;
    }

    /**
     * Maps the displaytag column index to a property: 1 gives firstName, 2 gives lastName, and any
     * other number gives userName; a non-numeric value throws NumberFormatException.
     */
    private String getSortByName(String sortByParam) {

        switch (Integer.parseInt( sortByParam )){
            case 1:
                return "firstName";
            case 2:
                return "lastName";
            default:
                return "userName";
        }
    }

    private SortDirection getSortDirection(String sortDirectionParam) {
        // displaytag's order value 1 means descending; any other number means ascending.
        return Integer.parseInt( sortDirectionParam ) == 1 ? SortDirection.DESC : SortDirection.ASC;
    }

    /**
     * Inserts "- " after character 22 when the text is over 22 characters and contains a run of at
     * least 22 non-whitespace characters. The break goes at position 22 wherever that run lies,
     * and only once: "abcdefghijklmnopqrstuvwxyz" becomes "abcdefghijklmnopqrstuv- wxyz". The
     * argument must not be null.
     */
    protected static String divideTooLongTableField(String anyField) {
    	if (anyField.length() > 22 && anyField.trim().matches(".*\\S{22,}+.*")) {
    		// jest conajmniej jeden ciąg więcej niz 22 niebialcych zan
    		
    		// bierzemy ciąg 22 znaków
    		String pre = anyField.substring(0, 22);
    		
    		// reszta stringa
    		String post = anyField.substring(22);
    		
    		return pre + "- " + post;    		
    	}
    	return anyField;
    }
    

    /**
     * Loads the named DelegationUsers class through PlusClassLoader, creates it with its
     * no-argument constructor and asks it for the delegating user's logins. First and last names
     * of each login are read from the Shark admin interface.
     */
    private static ArrayList<UserInfo> getCustomClassUserList(String delegationUsernameId,String destination, String className){
        ArrayList<String> loginList = null;
        ArrayList<UserInfo> userList = null;
        DelegationUsers du = null;

        PlusClassLoader plusClassLoader = new PlusClassLoader();

        try {
            Class<DelegationUsers> classDU = (Class<DelegationUsers>) plusClassLoader.loadClass(className);
            // Any load or instantiation failure ends here with an empty list, which the caller
            // keeps instead of falling back.
            du = classDU.newInstance();
        } catch (Exception e) {
            log.error("Nie udało się wczytać klasy \"" + className + "\" - Delegation.CustomClass", e);
            userList = new ArrayList<UserInfo>();
            return userList;
        }

        // A null login list is passed on as a null result, which lets execute apply its
        // Delegation.UserListType fallback.
        loginList = du.getUsersList(delegationUsernameId);

        if(loginList != null) {
            userList = new ArrayList<UserInfo>();

            for(String userId : loginList) {
                UserInfo usersInfo = new UserInfo();
                usersInfo.setM_sUserName(userId);

                try {
                    String sFirstName = Shark.getInstance().getAdminInterface().getUserGroupAdministration()
                            .getUserFirstName(userId);
                    usersInfo.setM_sUserFirstName(sFirstName);
                    String sLastName = Shark.getInstance().getAdminInterface().getUserGroupAdministration()
                            .getUserLastName(userId);
                    usersInfo.setM_sUserLastName(sLastName);

                    usersInfo.setM_sSpecialValue(destination);

                    userList.add(usersInfo);

                } catch (BaseException e) {
                    // A login whose names cannot be read is left out of the list.
                    log.warn("Błąd odczytu użytkownika o loginie: " + userId);
                }
            }
        }

        return userList;
    }

    /**
     * Gathers the users of every organizational unit the given user belongs to, in first-seen
     * order, without duplicates. Each user's names are read from Shark.
     */
    private ArrayList<UserInfo> getOrgUnitsUserList(String sUserName, String destination) {
        DBManagement dbManagement = new DBManagement();
        UsersManagement um = new UsersManagement();
        ArrayList<String> alOus = um.getUserOUs(sUserName);
        ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
        OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
        UserFinder userFinder = FinderFactory.getUserFinder();

        for (int i = 0; i < alOus.size();i++ ) {
            String sOU = alOus.get(i);
            if(sOU != null) {
                // A unit name can match several units; each one is searched by its symbol.
                List<OrganizationalUnit> alOUs = ous.findByName( sOU );
                for (OrganizationalUnit ou : alOUs) {
                    List<User> users = userFinder.findByOU( ou.getSymbol() );
                    for (User user : users) {
                        String sUserId = user.getUserName();

                        boolean userInList = false;

                        // Duplicate check by linear scan, so a user belonging to several of the
                        // units is added once.
                        for (UserInfo u : userList) {
                            if (sUserId.equals(u.getM_sUserName())) {
                                userInList = true;
                            }
                        }

                        if(!userInList) {
                            UserInfo usersInfo = new UserInfo();
                            usersInfo.setM_sUserName(sUserId);

                            try {
                                String sFirstName = Shark.getInstance().getAdminInterface().getUserGroupAdministration()
                                        .getUserFirstName(sUserId);
                                usersInfo.setM_sUserFirstName(sFirstName);
                                String sLastName = Shark.getInstance().getAdminInterface().getUserGroupAdministration()
                                        .getUserLastName(sUserId);
                                usersInfo.setM_sUserLastName(sLastName);
                            } catch (BaseException e) {
                                // Unlike the custom-class list, a user whose names cannot be read
                                // is still added, with the names left unset.
                                log.error( e.getLocalizedMessage(), e );
                            }
                            usersInfo.setM_sSpecialValue(destination);
                            userList.add(usersInfo);
                        }
                    }
                }
            }
        }
        return userList;
    }

    /**
     * Returns the custom-class list, or null when Delegation.CustomClass is blank, so execute can
     * use its own fallbacks.
     */
    public static  ArrayList<UserInfo> getDelegationUserList(HttpServletRequest request,
        String sUserName,String delegationUsernameId, String destination, String userListType)
    {

        String className = SystemProperties.getString( DefinedSystemParameter.DELEGATION_CUSTOMCLASS );
        ArrayList<UserInfo> userList = null;

        if(!Tools.isNullOrEmpty(className)) {
            userList = getCustomClassUserList(delegationUsernameId, destination,className);
        }

        return userList;
    }
    /**
     * Builds native SQL selecting active users; when an id is given, that user is excluded.
     */
    private String getAllUsersQuery(String delegationUsernameId){
       String query = "select * from usertable where active="
                + NativeSqlUtils.getBooleanValue(true) + " ";
       if(!StringUtils.isEmpty(delegationUsernameId))
            query += "and userid <> '"+ delegationUsernameId +"' ";
       return query;
    }
    
    /*
     * Tworzy zapytanie sql oraz hashmape dla parametrow dla zapytania 
     */
    private String getSearchUsersQuery(HttpServletRequest request, Map<String, Object> params) {
    	
        String sUserLogin = request.getParameter("searchUserName");
        String sUserFirstName = request.getParameter("searchUserFirstName");
        String searchUserLastName = request.getParameter("searchUserLastName");

        // With no search fields filled in, the query selects every active user.
        String sQuerry = "select * from usertable where active=" + NativeSqlUtils.getBooleanValue(true) + " ";
        
        if (sUserLogin != null && sUserLogin.compareToIgnoreCase("") != 0) {
        	// Matching ignores case. A '*' typed by the user becomes the SQL wildcard, and the
        	// value is wrapped in '%' so it matches anywhere in the login.
        	sUserLogin = sUserLogin.toUpperCase().replaceAll("[*]", "%");
        	sQuerry +=" and upper(userid) LIKE :userlogin";
        	params.put("userlogin", "%"+sUserLogin+"%" );
        }
        if (sUserFirstName != null && sUserFirstName.compareToIgnoreCase("") != 0) {
        	sUserFirstName = sUserFirstName.toUpperCase().replaceAll("[*]", "%");
        	// Runs of spaces in a name also become wildcards: "jan ko*" turns into "JAN KO%", then
        	// "JAN%KO%", and is bound as "%JAN%KO%%".
        	sUserFirstName = sUserFirstName.replaceAll(" +", "%");
        	sQuerry +=" and upper(firstname) LIKE :firstname";
        	params.put("firstname", "%"+sUserFirstName+"%" );
        	
        }
        if(searchUserLastName != null && searchUserLastName.compareToIgnoreCase("") != 0) {
        	searchUserLastName = searchUserLastName.toUpperCase().replaceAll("[*]", "%");
        	searchUserLastName  = searchUserLastName.replaceAll(" +", "%");
        	sQuerry +=" and upper(lastname) LIKE :lastname";
        	params.put("lastname", "%"+searchUserLastName+"%" );
        }
    
		// params must be a non-null map; it is filled here with one entry per condition added,
		// under the names used in the SQL.
		return sQuerry;
	};

	/**
	 * Runs the search SQL with its named parameters and turns each row into a UserInfo, using
	 * groupId, when present, instead of destination as the special value.
	 */
	private ArrayList<UserInfo> getUserListFromQuerry(HttpServletRequest request,String sQuerry, Map<String, Object> params, String groupId, String destination) {

        ArrayList<UserInfo> userList = new ArrayList<UserInfo>();

	        try {
	        	log.info("Querry: " + sQuerry);
	    		// Declaring the three columns as string scalars makes each result row a map keyed
	    		// by those column names.
	    		Map<String, Type> scalars = new HashMap<String, Type>();
	    		scalars.put("userid", StandardBasicTypes.STRING);
	    		scalars.put("firstname", StandardBasicTypes.STRING);
	    		scalars.put("lastname", StandardBasicTypes.STRING);
	    		
	    		NamedParametersQuery namedParametersQuery = new NamedParametersQuery(sQuerry,params,null);
	    		namedParametersQuery.setScalars(scalars);
	    		
	    		// The whole result is fetched; execute sorts and pages it in memory.
	    		List<Map<String, Object>> results = namedParametersQuery.list(0, 0);

                for(Map<String, Object> row : results) {
                	
                	String userid = (String) row.get("userid");
                	String firstname = (String) row.get("firstname");
                	String lastname = (String) row.get("lastname");
                	
    	    		UserInfo usersInfo = new UserInfo();
    	            usersInfo.setM_sUserName(userid);
    	            usersInfo.setM_sUserFirstName(firstname);
    	            usersInfo.setM_sUserLastName(lastname);
    	            usersInfo.setM_sSpecialValue(destination);
	                if(StringUtils.isNotBlank(groupId)){
	                    usersInfo.setM_sSpecialValue(groupId);
	                    request.setAttribute("groupId", groupId);
	                }
    	            
    	            userList.add(usersInfo);
                };

	        } catch (Exception e) {
                // Any failure is logged, and the rows added so far are returned; if the query
                // itself fails, the list is empty.
                log.error(e.getMessage(), e);
	        }


		return userList;
	}
}
