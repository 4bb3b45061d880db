/*
 * Shows the delegations page and offers two static helpers that other code calls in turn.
 * findSubstitutions fetches one sorted page of the substitutions a user may see.
 * buildSubstitutions turns those entities into DTOs for display.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionType;
import com.valdador.pwfl.administration.substitution.internal.SubstitutionCriteria;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.criterion.DetachedCriteria;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDelegationsAction extends Action {

    private static final Logger log =         LoggerFactory.getLogger(UserDelegationsAction.class);


    /**
     * Always forwards to "showUserDelegation". The form and request are not read.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.info("******************************UserDelegationsAction********************");  

        return (mapping.findForward("showUserDelegation"));
    }
    

    /**
     * One page of the substitutions the user may see: all for an admin, else as the system parameter
     * DelegationType says (all when it is not set).
     */
    public static CountedResult<Substitution> findSubstitutions(String userName, boolean adminMode, Sorter sorter, Integer start, Integer limit) {
        // With DelegationType unset, or with adminMode true whatever the parameter says, the ALL
        // type is used; otherwise the stored value is passed on as text.
        String displayType = SystemProperties.getString(DefinedSystemParameter.DELEGATION_TYPE);
        if (displayType == null || adminMode) {
            displayType = SubstitutionType.ALL.toString();
        }
        // Visibility is decided by SubstitutionCriteria from the user name, the display type and
        // the organizational unit finder. The criteria are only built here and are run on the next
        // line.
        DetachedCriteria criteria = SubstitutionCriteria.visibleTo(userName, displayType, FinderFactory.getOrganizationalUnitFinder());
        // The sorter, start and limit go into one Pagination, and the substitution finder runs the
        // criteria with it.
        return FinderFactory.getSubstitutionFinder().getCountedResult(criteria, Pagination.create(sorter, start, limit));
    }

    public static List<SubstitutionDto> buildSubstitutions(List<Substitution> substitutions) {
        // Order is kept, with one DTO per entity. An empty list gives an empty list, while a null
        // list throws NullPointerException.
        return substitutions.stream().map(SubstitutionDto::new).collect(Collectors.toList());
    }
}
