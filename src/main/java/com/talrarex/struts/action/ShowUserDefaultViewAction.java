/*
 * Chooses the landing page for a logged-in user from the DEFAULT_VIEW user setting. The setting
 * value is matched against fixed names and the "docclass_", "link_" and "myview_" prefixes. Any
 * other non-empty value is looked up as a DefaultView module. A matching branch either redirects
 * or builds another action in place and returns that action's forward. Most branches first check a
 * right from RightTreeBuilder. Whenever no branch returns, whether from a denied right, an unknown
 * id or an empty setting, the plain work list is shown. A request without a session or without a
 * "username" attribute goes to the "welcome" forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.action.operationPanel.ShowOperationPanelElementsViewAction;
import com.talrarex.struts.form.LoginForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.web.support.DefaultView;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowUserDefaultViewAction extends Action {
	public static Logger log = Logger.getLogger(ShowUserDefaultViewAction.class);

	/**
	 * These services are fetched from the Spring context when each action instance is constructed,
	 * not on each request.
	 */
	private ModuleAccessor moduleAccessor = SpringContext.getBean(ModuleAccessor.class);
	private DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);
	private LinkService linkService = SpringContext.getBean(LinkService.class);
	private final Experimental experimental = SpringContext.getBean(Experimental.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// getSession(false) never creates a session, so an anonymous request cannot pass this
		// check and skips the whole dispatch.
		HttpSession session = request.getSession(Boolean.FALSE);
		if(session != null && session.getAttribute("username") != null){
			String username = (String)session.getAttribute("username");
			LoginForm loginForm = null;

			// Only the presence of "main" matters, so even an empty value counts. It clears stored
			// filters, paging offset, sort settings, the advanced search bean and the view name
			// before the landing page is built.
			String sMain = request.getParameter("main");
			if(sMain != null){
				session.setAttribute("m_bFilterSearch", null);
				session.setAttribute("filterVariableListForm", null);

				session.setAttribute("iOffset", null);
				session.setAttribute("iSortOrderType", null);
				session.setAttribute("sSortColumnName", null);

				session.setAttribute("advanceSearchBean", null);
				session.setAttribute("viewName", null);
			}
			// A form of another type throws ClassCastException and is replaced by an empty
			// LoginForm. A null form casts without error, so loginForm can still be null here.
			try{
				loginForm = (LoginForm)form;
			}catch(Exception ex){
				loginForm = new LoginForm();
			}

			log.info("Pobieramy widok domyślny:");
			// Only the "myview_" branch uses this instance.
			DBManagement dbm = new DBManagement();

			String defaultView = ServiceFactory.getUserSettingsService().getSetting(username, UserSettingsService.UserSetting.DEFAULT_VIEW);
			// A missing setting becomes "" so the compareTo calls below cannot throw. The empty
			// value matches no name, skips the module lookup and ends at the work list.
			if(defaultView == null){
				defaultView = "";
			}
			log.info("Widok domyślny:" + defaultView);
			// compareTo(...) == 0 is an exact, case-sensitive match. A redirect branch returns
			// null so that Struts does not forward after sendRedirect has already committed the
			// response.
			if(defaultView.compareTo("dashboard") == 0) {
				response.sendRedirect("UserDashboard.do");
				return null;
			}else if(defaultView.compareTo("admin") == 0) {
				// Every guarded branch accepts PARTIAL or FULL. Any other result leaves the if
				// chain and falls to the work list at the end.
				int iRes = Authorization.CheckRight(RightTreeBuilder.builder().system().admin().build(), username, false);
				if(iRes == Authorization.PARTIAL || iRes == Authorization.FULL){
					AdminAction adminAction = new AdminAction();
					return adminAction.execute(mapping, loginForm, request, response);
				}
			}else if(defaultView.compareTo("task") == 0) {
				// "task" needs no right and builds the work list with true and the OPEN activity
				// state value.
				ShowWorkListAction showWorkListAction = new ShowWorkListAction(true, OpenUserActivityState.OPEN.getValue());
				return showWorkListAction.execute(mapping, loginForm, request, response);
			}else if(defaultView.compareTo("createprocess") == 0) {
				int iRes = Authorization.CheckRight(
						RightTreeBuilder.builder()
										.system().workflow().processes().create().build(),
						username, false);
				if(iRes == Authorization.PARTIAL || iRes == Authorization.FULL){
					response.sendRedirect("ViewProcessesToStart.do");
					return null;
				}
			}else if(defaultView.compareTo("archive") == 0) {
				int iRes = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().build(), username, false);
				if(iRes == Authorization.PARTIAL || iRes == Authorization.FULL){
					ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
					return showArchiveViewsAction.execute(mapping, loginForm, request, response);
				}
			}else if (defaultView.compareTo("docclasses") == 0) {
				int iRes = Authorization.CheckRight(RightTreeBuilder.builder()
                      .system().archive().docClasses().build(), username, false);
				if(iRes == Authorization.PARTIAL || iRes == Authorization.FULL){
					ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
					// Presetting the tab name and flag makes this archive action start on
					// "docclasses" rather than its own default.
					showArchiveViewsAction.m_sDefaultTab = "docclasses";
					showArchiveViewsAction.m_bDefaultTab = true;

					return showArchiveViewsAction.execute(mapping, loginForm, request, response);
				}
			}else if (defaultView.startsWith("docclass_")){
				// The id is the text after the first underscore, e.g. "docclass_42" splits to
				// ["docclass", "42"]. An id that is not numeric falls through to the work list.
				String[] sId =defaultView.split("_");
				if(sId.length > 1 && NumberUtils.isDigits(sId[1])){
					int iRes = Authorization.CheckRight(RightTreeBuilder.builder()
					                            .system().archive().docClasses().custom(sId[1]).build(), username, false);
					if(iRes == Authorization.PARTIAL || iRes == Authorization.FULL){
						ShowIndexesForArchiveSearchAction showIndexesForArchiveSearchAction = new ShowIndexesForArchiveSearchAction();
						showIndexesForArchiveSearchAction.m_sDocclassId = sId[1];

						// The right is checked before the class is loaded. A class that is not
						// found is only logged, and control falls to the work list.
						DocumentClass documentClass = documentClassService.get(Long.valueOf(sId[1]));
						if(documentClass != null){
							return showIndexesForArchiveSearchAction.execute(mapping, loginForm, request, response);
						}else{
							log.info("Nie znaleziono klasy dokumentów do wyświetlenia o id: " + sId[1]);
						}
					}
				}
		   } else if (defaultView.compareTo("links") == 0) {
				int iRes = Authorization.CheckRight(RightTreeBuilder.builder()
                      .system().archive().links().build(), username, false);
				if(iRes == Authorization.PARTIAL || iRes == Authorization.FULL){
					ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
					showArchiveViewsAction.m_sDefaultTab = "links";
					showArchiveViewsAction.m_bDefaultTab = true;
					return showArchiveViewsAction.execute(mapping, loginForm, request, response);
				}
			} else if (defaultView.startsWith("link_")) {
				// This split works the same way as for "docclass_": for example, "link_7" gives
				// the id "7".
				String[] sId =defaultView.split("_");
				if(sId.length > 1 && NumberUtils.isDigits(sId[1])){
					int iRes = Authorization.CheckRight(RightTreeBuilder.builder()
                      .system().archive().links().custom(sId[1]).build(), username, false);
					if(iRes == Authorization.PARTIAL || iRes == Authorization.FULL){
						ShowIndexesForLinkSearchAction showIndexesForLinkSearchAction = new ShowIndexesForLinkSearchAction();
						showIndexesForLinkSearchAction.m_sLinkId = sId[1];

						Link link = linkService.get(Long.valueOf(sId[1]));
						if(link != null){
							return showIndexesForLinkSearchAction.execute(mapping, loginForm, request, response);
						}
					}
					// This log line sits outside the rights check, so it runs both when the right
					// is denied and when the link is not found.
					log.info("Nie znaleziono zestawu dokumentów do wyświetlenia o id: " + sId[1]);
				}
			}else if(defaultView.compareTo("calendar") == 0){

				int iRes = Authorization.CheckRight(RightTreeBuilder.builder()
                        .system().workflow().calendar().build(), username, false);
				if(iRes == Authorization.PARTIAL || iRes == Authorization.FULL){
					ShowCalendarAction showCalendarAction = new ShowCalendarAction();
					return showCalendarAction.execute(mapping, loginForm, request, response);				}

			}else if(defaultView.compareTo("searchprocess") == 0) {
				int iRes = Authorization.CheckRight(
						RightTreeBuilder.builder().system().workflow().processes().view().build(),
						username, false);
				if(iRes == Authorization.PARTIAL || iRes == Authorization.FULL){
					response.sendRedirect("SearchForm.do");
					return null;
				}
			}else if(defaultView.compareTo("stats") == 0) {
				int iRes = Authorization.CheckRight(
						RightTreeBuilder.builder().system().workflow().processes().stats().build(),
						username, false);
				if(iRes == Authorization.PARTIAL || iRes == Authorization.FULL){
					StatsFormAction statsFormAction = new StatsFormAction();
					return statsFormAction.execute(mapping, loginForm, request, response);
				}
			}else if(defaultView.compareTo("myviews") == 0) {
				// "myviews" needs no right and calls the one-argument execute with only the
				// mapping.
				NewViewsAction newViewsActions = new NewViewsAction();
				return newViewsActions.execute(mapping);
			}else if(defaultView.startsWith("myview_")){
				String[] sId =defaultView.split("_");
				// Unlike the other prefixes, this id is not checked for digits. Instead
				// CheckUserSearchViews must accept it for this user, otherwise control falls to
				// the work list.
				if(sId.length > 1 && dbm.CheckUserSearchViews(username, sId[1])){
					// The experimental feature decides which action opens the view: the new search
					// view action or SearchAdvanceUserViewAction.
					if(experimental.hasFeature(ExperimentalFeature.NEW_ADVANCED_SEARCH_RESULTS)) {
						String viewId = sId[1];
						try {
							ActionForward actionForward = getForwardToNewAdvanceProcessSearchViewAction(viewId, mapping, loginForm, request, response);
							if( actionForward != null){
								return actionForward;
							}else {
								log.info("Nie znaleziono widoku do wyświetlenia o id: " + viewId);
							}
						} catch (Exception e) {
							// After any exception the helper is tried once more with the original
							// form instead of loginForm. An exception from this second try leaves
							// execute.
							ActionForward actionForward = getForwardToNewAdvanceProcessSearchViewAction(viewId, mapping, form, request, response);
							if( actionForward != null){
								return actionForward;
							}else {
								log.info("Nie znaleziono widoku do wyświetlenia o id: " + viewId);
							}
						}
					}else {
						try {
							SearchAdvanceUserViewAction searchAdvanceUserViewsAction = new SearchAdvanceUserViewAction();
							searchAdvanceUserViewsAction.m_sViewId = sId[1];
							UserSearchViewTable userSearchViewTable = dbm.getUserSearchView(sId[1]);
							if( userSearchViewTable != null){
								return searchAdvanceUserViewsAction.execute(mapping, loginForm, request, response);
							}else {
								log.info("Nie znaleziono widoku do wyświetlenia o id: " + sId[1]);
							}
						} catch (Exception e) {
							// The fallback builds a fresh action and passes the original form. A
							// second failure is not caught here.
							SearchAdvanceUserViewAction searchAdvanceUserViewAction = new SearchAdvanceUserViewAction();
							searchAdvanceUserViewAction.m_sViewId = sId[1];
							UserSearchViewTable userSearchViewTable = dbm.getUserSearchView(sId[1]);
							if( userSearchViewTable != null){
								return searchAdvanceUserViewAction.execute(mapping, form, request, response);
							}else {
								log.info("Nie znaleziono widoku do wyświetlenia o id: " + sId[1]);
							}
						}
					}


				}
			}else if (defaultView.compareTo("operationPanel") == 0){
				// The operation panel gets the original form and has no rights check.
				ShowOperationPanelElementsViewAction showOperationPanelElementsView = new ShowOperationPanelElementsViewAction();
				return showOperationPanelElementsView.execute(mapping, form, request, response);

			} else if (!StringUtils.isEmpty(defaultView)) {
				Module<DefaultView> module = moduleAccessor.getModule(defaultView, DefaultView.class);
				if(module != null) {
					return new ActionForward(module.getObject().getUrl(), true);
				}
			}

			// Reached whenever no branch above returned a forward.
			ShowWorkListAction showWorkListAction = new ShowWorkListAction();
			return showWorkListAction.execute(mapping, loginForm, request, response);
		}else
			return mapping.findForward("welcome");
	}
	/**
	 * Sets the view id, the "showNewView" forward name and a search id on a new search view
	 * action. It runs that action only when CoreTools finds the view. A null result tells the
	 * caller to log the miss and fall through to the work list.
	 */
	private ActionForward getForwardToNewAdvanceProcessSearchViewAction(String viewId,ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response){
		NewAdvanceProcessSearchViewAction newAdvanceProcessSearchViewAction = new NewAdvanceProcessSearchViewAction();
		newAdvanceProcessSearchViewAction.setViewId(viewId);
		// A new random UUID on every call gives each opening of the same view its own search id.
		newAdvanceProcessSearchViewAction.setSearchId(UUID.randomUUID().toString());
		newAdvanceProcessSearchViewAction.setForwardName("showNewView");
		UserSearchViewTable userSearchViewTable= CoreTools.getUserSearchView(viewId);
		if( userSearchViewTable != null){
			return newAdvanceProcessSearchViewAction.execute(mapping, form, request, response);
		}
		return null;
	}
}
