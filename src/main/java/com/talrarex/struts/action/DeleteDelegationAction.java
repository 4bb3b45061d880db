package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.talrarex.util.DisplayTagUtils;
import com.talrarex.util.sort.properties.SubstitutionSortProperty;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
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
		HttpSession session = request.getSession(false);
		String userName = (String) session.getAttribute("username");
		String substitutionId = request.getParameter("delegationId");
		SubstitutionService uds = ServiceFactory.getSubstitutionService();
		uds.deleteSubstitution(new Long(substitutionId));
		boolean adminMode = Authorization.checkRight("System.Admin",
				userName, false, false) == Authorization.FULL;
		Integer pageSize = DisplayTagUtils.getUserPageSize(userName);
		Integer pageNr = DisplayTagUtils.getPageNumber(request, "substitution");
		Integer pageStartIndex = DisplayTagUtils.getStartIndex(pageNr, pageSize);
		Sorter pageSorter = DisplayTagUtils.getSorter(request, "substitution", SubstitutionSortProperty.class);
		CountedResult<Substitution> substitutions = UserDelegationsAction.findSubstitutions(userName, adminMode, pageSorter, pageStartIndex, pageSize);
		List<SubstitutionDto> substitutionsDto = UserDelegationsAction.buildSubstitutions(substitutions.getData());
		request.setAttribute("alDelegations", substitutionsDto);
		request.setAttribute("requestURI", "/UserDelegations.do");
		request.setAttribute("pageSize", pageSize);
		request.setAttribute("maxPageSize", String.valueOf(substitutions.getTotal()));
		request.setAttribute("auditSuccess", true);
		request.setAttribute("message", MessageHelper.getMessage("Zastepstwo_zostalo_usuniete_pomyslnie"));
		request.setAttribute("messageType", "success");
		return mapping.findForward("showNewDelegations");
	}
}
