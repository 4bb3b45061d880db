/*
 * Builds the list of top-level menu tabs shown to one user, each a MenuData with action path,
 * localized label, order value and icon. getMenuItems opens a Hibernate transaction and borrows
 * the session's JDBC connection so that every rights check and report lookup runs through that one
 * session and connection. Each tab is either added unconditionally, gated by a system property, or
 * passed through a rights check. A check that fails adds null rather than skipping, so the
 * returned list can hold null entries. The user named "admin" bypasses every rights check.
 */
package com.talrarex.util.menuitem;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.util.Authorization;
import com.talrarex.util.MenuData;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa służy do tworzenia zakładek menu w zależności
 * od uprawnień użytkownika.
 * Każda zakładka zawiera ścieżkę akcji, nazwę, ikonę oraz priorytet,
 * który wskazuje w której kolejności powinna wyświetlić się zakładka,
 * im niższy tym wyżej
 */
public class MenuTabFactory {
	public static Logger log = LoggerFactory.getLogger(MenuTabFactory.class);
	
	/**
	 * Metoda zwraca listę zakładek
	 * @return List<MenuData>
	 */
	public static List<MenuData> getMenuItems(String username)
	{
	    MenuTabCache.clear(username);
	    
		// doReturningWork hands the session's own Connection to the private overload, so
		// Authorization checks and Hibernate queries share one transaction.
		return TransactionWrapper.get().doInHibernateTransaction((Session session) -> {
			return session.doReturningWork(con -> getMenuItems(session, con, username));
		});
	}
	
	private static List<MenuData> getMenuItems(Session session, Connection con, String username) {
		String message;
		List<MenuData> alMenuItems = new ArrayList<MenuData>();
		// Only this exact, case-sensitive username counts as admin. It is passed as forceShow, so
		// admin gets every rights-gated tab without any check.
		boolean isAdmin = "admin".equals(username);
		
		// Order values step by 10 (0, 10 … 90), so a tab can be inserted between two neighbours
		// without renumbering.
		try {
			// panel użytkownika
			if(showOperationPanel(session, username)) {
				message = MessageHelper.getMessage("Panel_uzytkownika");
				alMenuItems.add(getMenuData(username, null, "/ShowOperationPanelElementsView.do", message, 0, "user"));
			}
			
			// administracja
			message = MessageHelper.getMessage("Administracja");
			alMenuItems.add(getMenuData(username, RightTreeBuilder.builder().system().admin().build(), "/Admin.do", message, 10, con, isAdmin, "administration"));
		
			// zadania
			alMenuItems.add(getTasksMenuData(username, 20, con, isAdmin));
					
			// nowy proces
			message = MessageHelper.getMessage("Nowy_proces");				
			alMenuItems.add(getMenuData(username, RightTreeBuilder.builder().system().workflow().processes().create().build(), "/ViewProcessesToStart.do", message, 30, con, isAdmin, "plus-symbol"));
				
			// dokumenty
			message = MessageHelper.getMessage("Dokumenty");			
			alMenuItems.add(getArchiveMenuData(username, "/ShowArchiveViews.do", message, 40, con, isAdmin));
			
			// widoki
			message = MessageHelper.getMessage("Widoki");
			// When the property is true, the views tab needs the views right. Otherwise the
			// six-argument overload forces it visible for everyone.
			if(SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT)) {
				alMenuItems.add(getMenuData(username, RightTreeBuilder.builder().system().views().build(), "/WorkflowViews.do", message, 50, con, isAdmin, "windows"));
			} else {
				alMenuItems.add(getMenuData(username, null, "/WorkflowViews.do", message, 50, "windows"));
			}
			
			// raporty
			alMenuItems.add(getReportsMenuData(session, con, username, 60, isAdmin));
			
			// kalendarz
			if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_CALENDAR_CART)) {
				message = MessageHelper.getMessage("Kalendarz");
				alMenuItems.add(getMenuData(username, RightTreeBuilder.builder().system().workflow().calendar().build(), "/ShowCalendar.do", message, 70, con, isAdmin, "calendar"));
			}
			
			// wyszukiwanie
			message = MessageHelper.getMessage("Wyszukiwanie");			
			alMenuItems.add(getMenuData(username, RightTreeBuilder.builder().system().workflow().processes().view().build(), "/SearchForm.do", message, 80, con, isAdmin, "search"));
			
			// statystyki
			if(SystemProperties.getBoolean(DefinedSystemParameter.SHOW_STATISTICS))
			{
				message = MessageHelper.getMessage("Statystyki");
				alMenuItems.add(getMenuData(username, RightTreeBuilder.builder().system().workflow().processes().stats().build(), "/StatsForm.do", message, 90, con, isAdmin, "statistics"));
			}
			
		} catch (SQLException e) {
			// Logged and rethrown unchecked because the caller's lambda cannot declare
			// SQLException. No partial list is returned.
			log.error(e.getMessage(),e);
			throw new RuntimeException(e);
		}
								
		return alMenuItems;
	}
	
	/**
	 * The user's default-view setting wins. With "operationPanel" the tab shows even when the user
	 * has no panel. Otherwise the first panel must exist and have at least one view.
	 */
	private static boolean showOperationPanel(Session session, String username) {
		OperationPanelTable firstUserOpPanel = OperationPanelMethods.getFirstOperationPanelForUser(session, username);
		String defaultUserView = ServiceFactory.getUserSettingsService().getSettings(username).get(UserSettingsService.UserSetting.DEFAULT_VIEW.getName());
		
		boolean panelAsDefaultView = "operationPanel".equals(defaultUserView);
		if (panelAsDefaultView) {
			return true;
		}
		
		if(firstUserOpPanel == null) {
			return false;
		}
		
		String sPanelId = firstUserOpPanel.getId().toString();
		
		// The null argument is passed as-is; only the panel id narrows the query.
		ArrayList<OperationPanelView> operationPanelViews = OperationPanelView.GetAllOperationPanelView(session, null, sPanelId);
		return operationPanelViews.size() > 0;
	}
	
	/**
	 * Always shows the tab, because it delegates with forceShow true and no connection, so rights
	 * are ignored.
	 */
	private static MenuData getMenuData(String username, String rights, String path, String name, int order, String icon) throws SQLException {
		return getMenuData(username, rights, path, name, order, null, true, icon);
	}
	
	/**
	 * Without forceShow, a blank rights string yields null, and so does a check result other than
	 * PARTIAL or FULL. For example, PARTIAL on the admin right still shows the administration tab.
	 */
	private static MenuData getMenuData(String username, String rights, String path, String name, int order, Connection connection, boolean forceShow, String icon) throws SQLException {
		if (forceShow) {
			return new MenuData(null, path, name, order, icon);
		}
		
		boolean hasRights = false;
		
		if (StringUtils.isNotBlank(rights)) {
			int iRes = Authorization.checkRight(connection, rights, username, false, false);
			hasRights = iRes == Authorization.PARTIAL || iRes == Authorization.FULL;
		}
		
		if (hasRights) {
			return new MenuData(null, path, name, order, icon);
		} else {
			return null;
		}
	}
	
	private static MenuData getTasksMenuData(String username, int order, Connection connection, boolean forceShow) throws SQLException {
		// The tasks tab opens the work list filtered to open activities. The method always returns
		// an entry, whatever the user's rights.
		String path = String.format("/ShowWorkListAction.do?refreshActivities=true&activityState=%s", OpenUserActivityState.OPEN.getValue());
		String message = MessageHelper.getMessage("Zadania");
		return new MenuData(null, path, message , order, "document3");
	}
	
	/**
	 * The documents tab needs FULL access to at least one document class unless forceShow is set.
	 */
	private static MenuData getArchiveMenuData(String username, String path, String name, int order, Connection connection, boolean forceShow) {
		if (forceShow) {
			return new MenuData(null, path, name, order, "document2");
		}
		
		boolean hasRights = hasRights(connection, username);
		
		if(hasRights) {
			return new MenuData(null, path, name, order, "document2");
		} else {
			return null;
		}
	}
	
	/**
	 * Returns on the first document class with FULL access and false for an empty class list. An
	 * SQLException for one class turns its result into -1, so that class is skipped and the loop
	 * goes on.
	 */
	private static boolean hasRights(Connection connection, String username) {
		List<DocumentClass> allDocClasses =  ServiceFactory.getDocumentClassService().getAll();
		

		for(DocumentClass docClass: allDocClasses)
		{
			int right;
			try {
				right = getRight(docClass, connection, username);
			} catch (SQLException e) {
				right = -1;
			}

			if(right == Authorization.FULL) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The read right is checked first. If it is not FULL, the release.archive right is checked and
	 * its result is returned instead. So PARTIAL read with FULL release gives FULL, while FULL
	 * read never triggers the second check.
	 */
	private static int getRight(DocumentClass docClass, Connection connection, String username) throws SQLException {
		String rightType = RightTreeBuilder.builder().system().archive().docClasses().custom(docClass.getId()).build();
		
		int right = Authorization.checkRight(connection, rightType+".read", username, false, false);
	    if (right != Authorization.FULL) {
	      right = Authorization.checkRight(connection, rightType+".release.archive", username, false, false);
	    }
	    
	    return right;
	}
	
	/**
	 * The reports right (PARTIAL or FULL) or forceShow shows the tab. Without either, the tab
	 * still appears if the user owns any report, public or private.
	 */
	private static MenuData getReportsMenuData(Session session, Connection connection, String username, int order, boolean forceShow) throws SQLException {		
		// uprawnienia do raportów
		String rights = RightTreeBuilder.builder().system().reports().build();
		String path = "/ShowReports.do";
		String message = MessageHelper.getMessage("Raporty");
		
		MenuData reportsMenuData = getMenuData(username, rights, path, message, order, connection, forceShow, "report");
		if (reportsMenuData != null) {
			return reportsMenuData;
		}
		
		// jesli nie ma uprawnien do raportow ale ma chociaz jeden utworzony raport to ma dostep
		if (userHasReports(session, connection, username)) {
			return new MenuData(null, path, message, order, "report");
		}
		
		return null;
	}
	
	/**
	 * Counts public and private reports separately. One report of either type makes the result
	 * true. This overload lets DBManagement use its own access, while the one below reuses the
	 * caller's session and connection.
	 */
	public static boolean userHasReports(String username)
	{
		DBManagement dbm=new DBManagement();
		ArrayList alReports=dbm.GetAllReportsForUserWithType(username,"public");
		ArrayList alPrivReports=dbm.GetAllReportsForUserWithType(username,"private");
		return (alReports.size()>0)||(alPrivReports.size()>0);
	}
	
	public static boolean userHasReports(Session session, Connection connection, String username)
	{
		DBManagement dbm=new DBManagement();
		ArrayList alReports=dbm.GetAllReportsForUserWithType(session, connection, username,"public");
		ArrayList alPrivReports=dbm.GetAllReportsForUserWithType(session, connection, username,"private");
		return (alReports.size()>0)||(alPrivReports.size()>0);
	}
}
