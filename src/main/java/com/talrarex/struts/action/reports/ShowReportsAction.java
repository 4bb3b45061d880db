package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.talrarex.util.menuitem.MenuTabFactory;
import com.talrarex.util.reports.ReportPermissions;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Implementacja akcji wyświetlającej raporty.
 * 
 * @see com.talrarex.struts.action.reports.ShowReportsAction#execute(ActionMapping,
 *      ActionForm, HttpServletRequest, HttpServletResponse)
 */
public class ShowReportsAction extends Action {
	/**
	 * Instancja klasy Logger służąca do logowania.
	 */
	public static Logger log = Logger.getLogger(ShowReportsAction.class);

	/**
	 * Metoda wykonuje akcję wyświetlającą raporty. Sprawdza czy użytkownik jest
	 * zalogowany oraz ma uprawnienia do raportów. Pobiera z bazy danych listę
	 * raportów. Na koniec wyświetla raporty przekierowując na stronę JSP
	 * zawierającą listę raportów.
	 * 
	 * @param mapping
	 *            mapowanie
	 * @param form
	 *            formularz akcji
	 * @param request
	 *            żądanie
	 * @param response
	 *            odpowiedź
	 * @return informację o przekierowaniu
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		log.debug("******************************ShowRaportsAction********************");

		try {
			I18NCustom customi18n = new I18NCustom(request);

			HttpSession session;

			// Sprawdzenie czy użytkownik jest zalogowany.
			if ((session = request.getSession(false)) == null || (session.getAttribute("username")) == null) {
				return mapping.findForward("welcome");
			}

			String sUserName = (String) session.getAttribute("username");

			// Sprawdzenie czy użytkownik posiada prawo do raportów.
			int rights = Authorization.checkRight("system.reports", sUserName, false, false);

			if ((rights == Authorization.PARTIAL) || (rights == Authorization.FULL) || (true == MenuTabFactory.userHasReports(sUserName))) {
				String type;
				if ((type = request.getParameter("type")) != null) {
					// Pobieranie raportów.
					DBManagement dbm = new DBManagement();
					ArrayList<ReportsTable> alReports = dbm.GetAllReportsForUserWithType(sUserName, type);
					
					for (ReportsTable report : alReports) {
						report.setReportName(customi18n.getString(report.getReportName()));
						report.setReportDescr(customi18n.getString(report.getReportDescr()));
					}
					
					request.setAttribute("type", type);
					request.setAttribute("alReports", alReports);
					return mapping.findForward("showTypedReports");
				}
				else {
					request.setAttribute("canCreateRaport", ReportPermissions.reportPermissions(sUserName,null));
					request.setAttribute("ReportPrivate", "true");
					request.setAttribute("ReportPublic", "true");
					return mapping.findForward("showReports");
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return mapping.findForward("welcome");
	}
}
