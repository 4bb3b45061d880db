/*
 * Handles the form that adds a user substitution (delegation). It rejects requests without a
 * logged-in session, builds a Substitution from the form, validates the start and finish dates and
 * the chosen substitute, then passes the substitution to the substitution service. The service's
 * result picks a success or warning message, and a SubstitutionException becomes an error message.
 * After a successful add, an optional configured AfterAddDelegation class is run. On every path
 * past the session check, the current page of substitutions is reloaded and the request goes to
 * the same list view, so failures show only through the messageType and message request
 * attributes.
 */
package com.talrarex.struts.action;

import com.talrarex.database.UserDelegationsTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.form.UserDelegationForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DisplayTagUtils;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.delegation.DelegationUsers;
import com.talrarex.util.sort.properties.SubstitutionSortProperty;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionAddingType;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionHook;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.substitution.exception.SubstitutionException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.support.AfterAddDelegation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDateTime;

public class AddDelegationAction extends Action {

    Logger log = Logger.getLogger(AddDelegationAction.class);
    /**
     * Hook registry taken from the Spring context when the action is created;
     * checkSubstituteIsProper asks its SubstitutionHook which substitutes are allowed.
     */
    private HookRegistry hr = SpringContext.getBean(HookRegistry.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.info("******************************AddDelegationAction********************");
        HttpSession session = request.getSession(false);
        // A missing session, or one without a username, goes to the disconnect forward before the
        // form is read.
        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("disconnect");
        }
        String userName = (String) session.getAttribute("username");
        UserDelegationForm substitutionForm = (UserDelegationForm) form;
        Substitution substitution = new Substitution();
        // Only a FULL system-admin right counts as admin mode. The flag does not gate adding here;
        // it is only passed to findSubstitutions when the list is rebuilt below.
        boolean adminMode = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), userName, false, false) == Authorization.FULL;

        String processDefId = substitutionForm.getProcessName();
        // Blank or "*" means any process, so the process definition id stays unset on the
        // substitution.
        if (StringUtils.isNotBlank(processDefId) && !StringUtils.equals(processDefId, "*")) {
            substitution.setProcessDefId(processDefId);
        }
        String roleId = substitutionForm.getParticipantName();
        // A concrete role is resolved inside the process definition named by the form, using that
        // definition's package id and definition id.
        if (StringUtils.isNotBlank(roleId) && !StringUtils.equals(roleId, "*")) {
            RoleService rs = ServiceFactory.getRoleService();
            ProcessService ps = ServiceFactory.getProcessService();
            ProcessDefinition pd = ps.getProcessDefinition(substitutionForm.getProcessName());
            Role role = rs.getRole(pd.getPackageId(), pd.getProcessDefinitionId(), roleId);
            substitution.setRole(role);
        }

        UserService us = ServiceFactory.getUserService();
        substitution.setSubstituted(us.getUser(substitutionForm.getUsernameId()));
        substitution.setSubstitute(us.getUser(substitutionForm.getDelegatedUserName()));

        String startDate = substitutionForm.getStartDate();
        // The checks are nested so the first failure stops the rest. Each validator has already
        // written its error message to the request, and a later check could overwrite it. A blank
        // date passes validation and leaves that date unset.
        boolean isValid = validateDateFormat(startDate, true, request);
        if (isValid) {
            if (StringUtils.isNotBlank(startDate)) {
                substitution.setStartDate(new LocalDateTime(startDate));
            }
            String finishDate = substitutionForm.getFinishDate();
            isValid = validateDateFormat(finishDate, false, request);
            if (isValid) {
                if (StringUtils.isNotBlank(finishDate)) {
                    substitution.setFinishDate(new LocalDateTime(finishDate));
                }
                // The users are checked only after both dates have parsed, and the service is
                // called only if the substitute is accepted.
                isValid = validateSubstitutionUsers(substitution, request, userName);
                if (isValid) {
                    try {
                        SubstitutionService ss = ServiceFactory.getSubstitutionService();
                        SubstitutionAddingType substitutionAddingType = ss.addSubstitution(substitution);
                        // SUBSTITUTION_WAS_CONTAINED_IN_OTHER is reported as a warning, while
                        // SUBSTITUTION_NEW and SUBSTITUTION_MERGED are reported as success with
                        // different messages.
                        switch (substitutionAddingType) {
                            case SUBSTITUTION_NEW:
                                request.setAttribute("messageType", "success");
                                request.setAttribute("message", MessageHelper.getMessage("Dodano_zastepstwo"));
                                break;
                            case SUBSTITUTION_MERGED:
                                request.setAttribute("messageType", "success");
                                request.setAttribute("message", MessageHelper.getMessage("Polaczono_zastepstwo"));
                                break;
                            case SUBSTITUTION_WAS_CONTAINED_IN_OTHER:
                                request.setAttribute("messageType", "warning");
                                request.setAttribute("message", MessageHelper.getMessage("Zastepstwo_zawiera_sie_w_innym"));
                                break;                              
                        }                        
                        // Runs after any of the three outcomes but not when addSubstitution
                        // throws, because the exception jumps straight to the catch block.
                        executeAdditionalActions(substitution);
                    } catch (SubstitutionException ex) {
                        request.setAttribute("messageType", "error");
                        request.setAttribute("message", ex.getMessage());
                    }
                }
            }
        }
        // The list is rebuilt on every path, including failed validation. It uses the user's page
        // size and the page number and sort order that the display tag put into the request under
        // the "substitution" table id.
        Integer pageSize = DisplayTagUtils.getUserPageSize(userName);
        Integer pageNr = DisplayTagUtils.getPageNumber(request, "substitution");
        Integer pageStartIndex = DisplayTagUtils.getStartIndex(pageNr, pageSize);
        Sorter pageSorter = DisplayTagUtils.getSorter(request, "substitution", SubstitutionSortProperty.class);
        CountedResult<Substitution> substitutions = UserDelegationsAction.findSubstitutions(userName, adminMode, pageSorter, pageStartIndex, pageSize);
        List<SubstitutionDto> substitutionsDto = UserDelegationsAction.buildSubstitutions(substitutions.getData());
        request.setAttribute("alDelegations", substitutionsDto);
        request.setAttribute("requestURI", "/UserDelegations.do");
        request.setAttribute("pageSize", pageSize);
        // maxPageSize carries the total count of matching substitutions as a string, not a page
        // size.
        request.setAttribute("maxPageSize", String.valueOf(substitutions.getTotal()));
        request.setAttribute("continueAdd", request.getParameter("continueAdd"));
        return mapping.findForward("showNewDelegations");
    }

    /**
     * Checks that a date string parses as a Joda LocalDateTime and discards the result; execute
     * parses it again once this returns true. Blank input counts as valid. On failure it sets an
     * error message chosen by isStartDate and returns false.
     */
    private boolean validateDateFormat(String date, boolean isStartDate, HttpServletRequest request) {
        try {
            if (StringUtils.isNotBlank(date)) {
                new LocalDateTime(date);
            }
            return true;
        } catch (IllegalFieldValueException ife) {
            request.setAttribute("messageType", "error");
            if (isStartDate) {
                request.setAttribute("message", MessageHelper.getMessage("substitution.start.date.incorrect"));
            } else {
                request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.incorrect"));
            }
            return false;
        } catch (IllegalArgumentException iae) {
            request.setAttribute("messageType", "error");
            if (isStartDate) {
                request.setAttribute("message", MessageHelper.getMessage("substitution.start.date.incorrectFormat", new Object[]{"YYYY-MM-DD"}));
            } else {
                request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.incorrectFormat", new Object[]{"YYYY-MM-DD"}));
            }
            return false;
        } catch (Exception e) {
            request.setAttribute("messageType", "error");
            if (isStartDate) {
                request.setAttribute("message", MessageHelper.getMessage("substitution.start.date.incorrect"));
            } else {
                request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.incorrect"));
            }
            return false;
        }
    }

    /**
     * Wraps checkSubstituteIsProper and turns a rejection into a generic error message on the
     * request.
     */
    private boolean validateSubstitutionUsers(Substitution substitution, HttpServletRequest request, String userName) {
        if (!checkSubstituteIsProper(substitution.getSubstituted(), substitution.getSubstitute(), userName)) {
            request.setAttribute("messageType", "error");
            request.setAttribute("message", MessageHelper.getMessage("Nie_udalo_sie_dodac_zastepstwa"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Decides whether substitute may replace substituted; userName is the logged-in user. A
     * non-null list from the SubstitutionHook is final: the substitute's user name must appear in
     * it, so an empty list rejects everyone. With a null list, the DELEGATION_CUSTOMCLASS system
     * property is consulted, and if it is blank the substitute is accepted.
     */
    private boolean checkSubstituteIsProper(User substituted, User substitute, String userName) {
        boolean substituteValid = true;
        List<User> users = hr.invoke(SubstitutionHook.class).getSubstitutes(userName, substituted.getUserName());
        if (users != null) {
            substituteValid = false;
            for (User user : users) {
                if (user.getUserName().equals(substitute.getUserName())) {
                    substituteValid = true;
                    break;
                }
            }
            return substituteValid;
        }
        String className = SystemProperties.getString(DefinedSystemParameter.DELEGATION_CUSTOMCLASS);
        if (StringUtils.isNotBlank(className)) {
            ArrayList<String> userList = null;
            DelegationUsers delegationUsers = null;
            PlusClassLoader plusClassLoader = new PlusClassLoader();
            try {
                Class<DelegationUsers> classDU;
                // The configured class is loaded through PlusClassLoader and created with its
                // no-argument constructor. Any failure here is logged and rejects the substitute.
                classDU = plusClassLoader.loadClass(className);
                delegationUsers = classDU.newInstance();
            } catch (Exception e) {
                log.error("Nie udało się wczytać klasy \"" + className + "\" Shark.conf - Delegation.CustomClass", e);
                substituteValid = false;
            }
            if (delegationUsers != null) {
                userList = delegationUsers.getUsersList(substituted.getUserName());
                // A null list from the custom class means no restriction, so any substitute is
                // accepted. Otherwise the substitute's user name must be in the list.
                if (userList == null) {
                    substituteValid = true;
                } else {
                    if (userList.contains(substitute.getUserName())) {
                        substituteValid = true;
                    } else {
                        substituteValid = false;
                        log.warn("Próbowano nadać zastępstwo niepoprawnemu użytkownikowi.");
                    }
                }
            }
        }
        return substituteValid;
    }

    /**
     * Runs the optional class named by AFTER_ADD_DELEGATION, passing it the substitution converted
     * to a delegation. An empty setting does nothing. A class that does not implement
     * AfterAddDelegation is only logged. The caught load and instantiation exceptions are logged
     * and swallowed, so they do not replace the message already set for the user.
     */
    private void executeAdditionalActions(Substitution substitution) {
        String afterAddDelegation = SystemProperties.getString(DefinedSystemParameter.AFTER_ADD_DELEGATION);
        try {
            if (!StringUtils.isEmpty(afterAddDelegation)) {
                Class<?> cls = Class.forName(afterAddDelegation);
                if (AfterAddDelegation.class.isAssignableFrom(cls)) {
                    AfterAddDelegation aad = (AfterAddDelegation) cls.newInstance();
                    aad.execute(UserDelegationsTable.convertToDelegation(substitution));
                } else {
                    log.error("Klasa " + afterAddDelegation + " nie implementuje interfejsu AfterAddDelegation");
                }
            }
        } catch (ClassNotFoundException e) {
            log.error("Klasa " + afterAddDelegation + " została zdefiniowana w sharku, ale brak jej w systemie.");
            log.error(e.getMessage(), e);
        } catch (InstantiationException e) {
            log.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            log.error(e.getMessage(), e);
        }
    }
}
