/*
 * Loads an existing user's data into the edit form and forwards to the user edit page, or to the
 * positions view when that table alone is requested. The request must come from a logged-in
 * session whose user has FULL "system.admin" rights. The target user id comes from the "userId"
 * parameter or the form, and is URL-decoded. The first and last name and e-mail come from Shark's
 * user-group administration, the number from the user service, and the positions and groups from
 * the finder and Shark. The form is kept in the session so that later requests arriving without
 * one can reuse it.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.UserDataForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.GroupInfo;
import com.talrarex.util.PositionInfo;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.domain.BlockedUser;
import com.valdador.pwfl.administration.user.security.service.BlockedUserService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class EditUserAction extends Action {

	private static final Logger log = LoggerFactory.getLogger(EditUserAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws  Exception {
	
		try {
			// getSession(false) never creates a session, so a missing session and a session
			// without "username" both send the caller to the disconnect page.
			final HttpSession session = request.getSession(false);	 	

			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("disconnect");
			}
			String userName = (String)session.getAttribute("username");
			// Any right level other than FULL, including partial access, ends at the welcome page
			// without touching the form.
			int rights = Authorization.checkRight("system.admin", userName, false, false);
			if(rights != Authorization.FULL){
				log.debug("Nie można edytować danych użytkowka z powodu braku uprawnień");
				return mapping.findForward("welcome");
			}
			
			UserService userService = ServiceFactory.getUserService();
			I18NCustom customi18n = new I18NCustom(LocaleContextHolder.getLocale());
			
			UserDataForm userDataForm = (UserDataForm) form;
			// Struts supplies the form when the mapping declares one; otherwise the copy stored in
			// the session by an earlier call is used.
			if (userDataForm != null) {
				session.setAttribute("userDataForm", userDataForm);
			} else {
				userDataForm = (UserDataForm)session.getAttribute("userDataForm");
			}
			
			String userId = request.getParameter("userId");
			// A missing or blank parameter falls back to the user name already held in the form.
			if(userId == null || userId.trim().compareToIgnoreCase("") == 0 ){
				userId = userDataForm.getUserName();
			}
			// Decoding lets ids with escaped characters arrive intact, e.g. "dom%2Fjan" becomes
			// "dom/jan" before the split below.
			userId = URLDecoder.decode(userId, "UTF-8");
			
			//Pobieranie i ustawianie danych użytkownika (imię, nazwisko, mail.. )
			UserGroupAdministration uga = 
				Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			String sFirstName = uga.getUserFirstName(userId);
			String sLastName = uga.getUserLastName(userId);
			String sEmail = uga.getUserEMailAddress(userId);	
			userDataForm.setUserFirstName(sFirstName);
			userDataForm.setUserLastName(sLastName);
			userDataForm.setUserEmail(sEmail);
			User user = userService.getUser(userId, new String[]{"groups"});	
			// An id with exactly one slash, such as "dom/jan", gives domain "dom" and user name
			// "jan". Ids with no slash or several slashes are kept whole, and only these get the
			// blocked-user check.
			String[] domainAndUsername = userId.split("/");			
			if (domainAndUsername.length == 2) {
				userDataForm.setDomainName(domainAndUsername[0]);
				userDataForm.setUserName(domainAndUsername[1]);
			} else {
				userDataForm.setUserName(userId);
				resolveBlockedUser(userDataForm, user);
			}
			String userNumber = null;
			if (user.getNumber() != null){
				userNumber = user.getNumber();
			}
				
			// A blank or null number leaves whatever number the form already holds, which may be
			// left over from a session-stored form.
			if(userNumber != null && 
					userNumber.trim().compareToIgnoreCase("") != 0){
				userDataForm.setUserNumber(userNumber);
			}
			
			PositionFinder pf = FinderFactory.getPositionFinder();
			List<Position> positions = pf.findByUserName(userId, new String[]{});
			
			ArrayList<PositionInfo> positionInfoAList = new ArrayList<PositionInfo>();
			// Each position becomes an entry keyed by its id, labelled symbol plus translated
			// name, e.g. symbol "ACC" and name "Accountant" give "ACC - Accountant".
			for (Position p :positions) { 
				//Pobranie tłumaczenia
				String positionNameTMP = customi18n.getString(p.getName());
				String positionSymbolTMP = p.getSymbol();
				
				PositionInfo positionInfo = new PositionInfo();
				positionInfo.setM_sPositionId(p.getId().toString());
				positionInfo.setM_sPositionName(positionSymbolTMP + " - " + positionNameTMP );
				positionInfoAList.add(positionInfo);
			}

			ArrayList<GroupInfo> alGroupList =  GetGroupsForUser(userId);
			
			request.setAttribute("groupInfo",alGroupList);
			request.setAttribute("positionInfo",positionInfoAList);
				
			// The trimmed parameter is compared ignoring case, so "userPositions" returns early
			// without loading the domain list.
			if(request.getParameter( "displayTagId" ) != null && 
					request.getParameter( "displayTagId" ).trim().compareToIgnoreCase("userPositions") == 0){
							return mapping.findForward("showNewUserPositions");
			}
			
		}catch (Exception e) {
			log.error(e.getMessage(), e);			
			throw e;
		}
		
		DomainService domainService = SpringContext.getBean(DomainService.class);
		List<Domain> domains =domainService.getDomainList();			
		request.setAttribute("alDomains", domains);
		return mapping.findForward("showEditUser");
		
	}
	
	/**
	 * Builds one entry for each Shark group the user belongs to, with the group description, "n/a"
	 * as sub-groups and the user id as the special value. It asks Shark about membership once per
	 * existing group, so the cost grows with the total group count. It returns an empty list when
	 * the user belongs to no group, and logs and rethrows any failure.
	 */
	public ArrayList<GroupInfo> GetGroupsForUser(String userId) throws Exception {
		ArrayList<GroupInfo> alGroupList = null;
		try{
			
			alGroupList = new ArrayList<GroupInfo>();
			UserGroupAdministration uga = 
				Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			String[] sGroups = uga.getAllGroupnames();

			for(int i = 0; i < sGroups.length; i++){
				if(uga.doesUserBelongToGroup(sGroups[i], userId)){
					GroupInfo groupsInfo = new GroupInfo();
					String sDescr= uga.getGroupDescription(sGroups[i]);
					groupsInfo.setM_sGroupDescription(sDescr);		
					groupsInfo.setM_sGroupName(sGroups[i]);
					groupsInfo.setM_sSubGroups("n/a");
					groupsInfo.setM_sSpecialValue(userId);
					alGroupList.add(groupsInfo);
				}
			}
		}catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		
		return alGroupList;		
	}
	
	/**
	 * Marks the form as blocked and copies the blocked-by-admin flag when the service reports the
	 * user blocked. It relies on getForUser returning a record whenever isUserBlocked is true. An
	 * unblocked user leaves both form fields as they were.
	 */
	public void resolveBlockedUser(UserDataForm form, User user) {
		BlockedUserService blockedUserService = SpringContext.getBean(BlockedUserService.class);
		if (blockedUserService.isUserBlocked(user)) {
			Optional<BlockedUser> optionalBlockedUser = blockedUserService.getForUser(user);
			form.setUserBlocked(true);
			form.setBlockedByAdmin(optionalBlockedUser.get().getBlockedByAdmin());
		}
	}
}
