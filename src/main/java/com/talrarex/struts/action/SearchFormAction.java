/*
 * Chooses which search form page to show: it gets the Experimental bean from the Spring context
 * and forwards to newSearchForm when the NEW_SEARCH_FORM feature is on.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.util.SpringContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchFormAction extends Action{
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {
        Experimental experimental = SpringContext.getBean(Experimental.class);
        if (experimental.hasFeature(ExperimentalFeature.NEW_SEARCH_FORM)) {
            return mapping.findForward("newSearchForm");
        }
        // When the feature is off, the standard searchForm forward is used.
        return mapping.findForward("searchForm");
    }
}
