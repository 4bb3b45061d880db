/*
 * Opens the user account page for a logged-in user. When the optional user-account right is
 * switched on in system properties, users whose check is neither PARTIAL nor FULL go to "welcome".
 * The calendar right only decides the SHOW_CALENDAR flag. The tab menu is rebuilt on every request
 * from fixed tabs plus plugin entries registered under the menu section, then the flow forwards to
 * "showUserAccount"; any exception is logged and ends at "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.TabMenuData;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.core.OrderComparator;

public class ShowUserAccountAction extends Action
{
	public static final Logger log = Logger.getLogger(ShowUserAccountAction.class);
	/**
	 * Section key under which plugins register extra tabs for this page.
	 */
	public static final String TAB_MENU_SECTION = "system.useraccount.menu.top";

	/**
	 * Looked up from the Spring context when the action object is created, not on each request.
	 */
	private WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request,HttpServletResponse response) 
	throws Exception 
	{

		try
		{
			HttpSession session = request.getSession(false);
			// A missing session or a session without a username goes to welcome.
			if(session == null || (session != null && session.getAttribute("username") == null))
				return mapping.findForward("welcome");

			String sUserName = (String) session.getAttribute("username");

			// check user right to see user account
			if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT)) {
				// With the parameter off, this check is skipped and every logged-in user reaches
				// the page.
				int userAccountRight = Authorization.checkRight(
						RightTreeBuilder.builder().system().userAccount().build(), 
						sUserName, false, false);
				if (userAccountRight != Authorization.PARTIAL &&
						userAccountRight != Authorization.FULL) 
				{

					return mapping.findForward("welcome");
				}
			}

			int calendarRight = Authorization.CheckRight(
					RightTreeBuilder.builder().system().workflow().calendar().build(), 
					sUserName, false);
			// Only right values 1 and 0 show the calendar tab.
			if ((calendarRight == Authorization.PARTIAL) || 
					(calendarRight == Authorization.FULL)) 
			{
				request.setAttribute("SHOW_CALENDAR", "TRUE");
			} else {
				request.setAttribute("SHOW_CALENDAR", "FALSE");
			}

			// The menu is built again on each visit, so plugin conditions are checked every time.
			request.setAttribute("tabMenuItems", generateUserAccountMenu() );
			
			return mapping.findForward("showUserAccount");
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(),ex);
			return mapping.findForward("welcome");
		}
	}

	private List<TabMenuData> generateUserAccountMenu() 
	{
		List<TabMenuData> tabs = new ArrayList<TabMenuData>();
		
		// Built-in tabs use orders 0 to 70 in steps of 10, so plugin entries can be placed between
		// them by their own order.
		tabs.add(new TabMenuData("viewsettings", MessageHelper.getMessage("Ustawienia_wygladu"), "/ShowViewSettings.do", 0));
		tabs.add(new TabMenuData("userinfo", MessageHelper.getMessage("Informacje_o_uzytkowniku"), "/ShowUserInfo.do", 10));
		tabs.add(new TabMenuData("delegations", MessageHelper.getMessage("Zastepstwa"), "/UserDelegations.do", 20 ));
		tabs.add(new TabMenuData("userviews", MessageHelper.getMessage("Moje_widoki"), "/UserViews.do", 30));
		tabs.add(new TabMenuData("reports", MessageHelper.getMessage("Raporty"), "/ReportsMgmt.do", 40));
		tabs.add(new TabMenuData("calendar", MessageHelper.getMessage("Kalendarz"), "/UserCalendarSettings.do", 50));
		tabs.add(new TabMenuData("dashboard", MessageHelper.getMessage("dashboards"), "/UserDashboardSettings.do", 60));
		tabs.add(new TabMenuData("favourites", MessageHelper.getMessage("favourites"), "/UserFavouritesSettings.do", 70));
		
		List<MenuEntry> pluginMenuEntries = webFragmentsManager.getMenuEntries(TAB_MENU_SECTION);
		// An empty entry list leaves only the eight built-in tabs.
		for (MenuEntry menuEntry : pluginMenuEntries) {
			// Plugin entries whose condition fails are left out of the tab list.
			if (menuEntry.meetsCondition()) {
				tabs.add(new TabMenuData(menuEntry.getKey(), menuEntry.getLabel(), menuEntry.getLinkPath(), menuEntry.getOrder()));
			}
		}
		
		// Tabs are sorted by the order values given above, so built-in and plugin tabs interleave.
		OrderComparator.sort(tabs);
		// The sort is stable, so a plugin tab whose order equals a built-in one, say 20, stays
		// after "delegations" because it was added later.
		return tabs;
	}
}
