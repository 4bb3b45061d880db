/*
 * Serves a paginated, sortable list of activities found through a saved search view. It validates
 * in this order: pagination parameters, that the view exists, and that the view is among those
 * available to the logged-in user. It then builds a search form from the view's variables,
 * overlays optional request filters, runs the search and converts the counted result into the
 * response DTO. Exception handlers map validation failures to 400 or 403 and any failure inside
 * the search pipeline to 500.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.controller;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.AdvanceProcessSearchDBHelper;
import com.valdador.pwfl.search.AdvanceProcessSearchService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.PaginationException;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.ViewVariablesToSearchModelMapper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.exception.NoPermissionToViewException;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.converter.ActivityViewFinderResultConverter;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto.ActivityViewFinderResults;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.dto.ActivityViewSearchCriteria;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.mapper.ActivityViewSearchModelMapper;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.support.ajax.ResponseMessageLevel;
import com.valdador.pwfl.web.support.ajax.RestResponse;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/activities/find")
public class ActivityViewFinderController {

    private static final Logger log = LoggerFactory.getLogger(ActivityViewFinderController.class);
    
    @Autowired
    private AdvanceProcessSearchService advanceProcessSearchService;
    @Autowired 
    private ActivityViewFinderResultConverter activityViewFinderResultConverter; 
    @Autowired
    private ViewService viewService;
    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private AdvanceProcessSearchDBHelper advanceProcessSearchDBHelper;
    @Autowired
    private ViewVariablesToSearchModelMapper viewVariablesToSearchModelMapper;
    @Autowired
    private ActivityViewSearchModelMapper activityViewSearchModelMapper;
    
    /**
     * sortBy defaults to "processId" and sortDirection to ASC. start and limit are declared
     * optional but are enforced below, so that a missing value yields a localised 400 instead of a
     * binding error.
     */
    @RequestMapping(value = "byView/{viewId}", method = RequestMethod.POST)
    @ResponseBody
    public ActivityViewFinderResults getActivitiesByView(@PathVariable Long viewId,
                                                         @RequestBody(required = false) ActivityViewSearchCriteria activityViewSearchCriteria,
                                                         @RequestParam(required = false) Integer start,
                                                         @RequestParam(required = false) Integer limit,
                                                         @RequestParam(required = false, defaultValue = "processId") String sortBy,
                                                         @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws ViewDoesNotExistException, NoPermissionToViewException {
        // PaginationException is unchecked, which is why it needs no throws clause; the handler
        // below turns it into 400.
        if (start == null || limit == null) { // Pagination parameters required check
            throw new PaginationException(messageHelper.getMessage("Brak_wymaganych_paremetrow_paginacji"));
        }
        String userName = SessionUtils.getLoggedUserName();
        ArrayList<UserSearchViewTable> viewsForUser = CoreTools.getAvailableViewsForUser(userName);
        // Existence is checked before permission, so an unknown view id gives 400 even for a user
        // with no available views.
        Optional.ofNullable(viewService.getView(viewId)) // Does view exist in DB check
                .orElseThrow(() -> new ViewDoesNotExistException(messageHelper.getMessage("Widok_nie_istnieje", new Object[] {viewId})));
        // A null list of views means the user has no access to any view and is treated as
        // forbidden.
        if (viewsForUser == null) { // Available views for user check
            throw new NoPermissionToViewException(messageHelper.getMessage("Brak_uprawnien_do_widoku"));
        }
        // Does user have permissions for view viewId check
        Optional<UserSearchViewTable> viewAvailableForUser = viewsForUser.stream()
                .filter(viewDto -> viewDto.getId().equals(viewId))
                .findFirst();
        viewAvailableForUser.orElseThrow(() -> new NoPermissionToViewException(messageHelper.getMessage("Brak_uprawnien_do_widoku")));
        // Only the search pipeline is wrapped, so the view and permission exceptions above keep
        // their own 400 and 403 handling. Anything thrown from here on becomes a ServiceException
        // and therefore a 500.
        try {
        List<AdvanceSearchVariableTable> searchVariablesForView = advanceProcessSearchDBHelper.getSearchVariablesForView(viewId);
        // The view's stored search variables form the base model, and any criteria from the
        // request body are applied on top of it.
        SearchFormModelDto searchFormModel = viewVariablesToSearchModelMapper.map(searchVariablesForView);
        if (activityViewSearchCriteria != null) {
            activityViewSearchModelMapper.applySearchFilters(searchFormModel, activityViewSearchCriteria);
        }
        // start and limit are passed through unchanged. The search returns the page of results
        // together with a count.
        CountedResult<AdvanceSearchResult> extendedSearchResults = advanceProcessSearchService.search(searchFormModel, userName, start, limit, sortBy, sortDirection, false);
        
        return activityViewFinderResultConverter.convert(extendedSearchResults);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Pagination and missing-view failures both answer 400 with a RestResult whose success flag is
     * false and whose message is the exception message.
     */
    @ExceptionHandler({ViewDoesNotExistException.class, PaginationException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleBadRequest(Throwable t) {
        log.info(t.getMessage());
        return new RestResult(false, t.getMessage());
    }
    
    /**
     * Missing permission to the view answers 403 in the same RestResult shape.
     */
    @ExceptionHandler(NoPermissionToViewException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleForbiddenRequest(Throwable t) {
        log.info(t.getMessage());
        return new RestResult(false, t.getMessage());
    }
    
    /**
     * Wrapped search failures answer 500 as a RestResponse at ERROR level, using the
     * ServiceException's message.
     */
    @ExceptionHandler(ServiceException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public RestResponse<?> handleServiceException(ServiceException e) {
        log.info(e.getMessage());
        return new RestResponse<>(e.getMessage(), ResponseMessageLevel.ERROR);
    }
}
