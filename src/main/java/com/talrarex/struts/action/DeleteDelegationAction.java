/*
 * Deletes one substitution chosen by the "delegationId" request parameter and then redraws the
 * current page of the substitution list. The session user is checked first, then the admin right,
 * then ownership through a counted finder query. Only after any deletion is the list reloaded,
 * using the static find and build helpers of UserDelegationsAction, so the removed entry no longer
 * appears. The result and a localized message go into request attributes for the
 * "showNewDelegations" view.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.talrarex.util.DisplayTagUtils;
import com.talrarex.util.sort.properties.SubstitutionSortProperty;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.substitution.internal.SubstitutionCriteria;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteDelegationAction extends Action
{
	public static Logger log = Logger.getLogger(DeleteDelegationAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		log.debug("******************************DeleteDelegationAction********************");
		// getSession(false) never creates a session, so an expired or absent session sends the
		// user to "disconnect".
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		}
		String userName = (String) session.getAttribute("username");
		// new Long(...) throws NumberFormatException when this parameter is missing or not
		// numeric, on both the admin and non-admin paths.
		String substitutionId = request.getParameter("delegationId");
		SubstitutionService uds = ServiceFactory.getSubstitutionService();
		// Only a FULL result counts as admin; every other right level is treated as an ordinary
		// user.
		boolean adminMode = Authorization.checkRight("System.Admin",
				userName, false, false) == Authorization.FULL;
		// a user deletes only a substitution in which they are the substituted one; an administrator any
		boolean deleted = adminMode || FinderFactory.getSubstitutionFinder().getCountedResult(
				SubstitutionCriteria.substitutedIn(new Long(substitutionId), userName), Pagination.create(null, 0, 1)).getTotal() > 0;
		// deleted means the deletion was permitted; any exception from deleteSubstitution
		// propagates and the list below is not built.
		if (deleted) {
			uds.deleteSubstitution(new Long(substitutionId));
		}
		Integer pageSize = DisplayTagUtils.getUserPageSize(userName);
		Integer pageNr = DisplayTagUtils.getPageNumber(request, "substitution");
		// The start index comes from the user's page size and the "substitution" table's page
		// number, so the same page is shown again.
		Integer pageStartIndex = DisplayTagUtils.getStartIndex(pageNr, pageSize);
		Sorter pageSorter = DisplayTagUtils.getSorter(request, "substitution", SubstitutionSortProperty.class);
		// The same adminMode flag is passed, so listing and deletion use the same rights.
		CountedResult<Substitution> substitutions = UserDelegationsAction.findSubstitutions(userName, adminMode, pageSorter, pageStartIndex, pageSize);
		List<SubstitutionDto> substitutionsDto = UserDelegationsAction.buildSubstitutions(substitutions.getData());
		request.setAttribute("alDelegations", substitutionsDto);
		request.setAttribute("requestURI", "/UserDelegations.do");
		request.setAttribute("pageSize", pageSize);
		// The total count, not the page size, is passed as a string here.
		request.setAttribute("maxPageSize", String.valueOf(substitutions.getTotal()));
		request.setAttribute("auditSuccess", deleted);
		// The flag chooses between the success message and the missing-rights message.
		request.setAttribute("message", MessageHelper.getMessage(deleted ? "Zastepstwo_zostalo_usuniete_pomyslnie" : "Brak_uprawnien"));
		request.setAttribute("messageType", deleted ? "success" : "error");
		return mapping.findForward("showNewDelegations");
	}
}
