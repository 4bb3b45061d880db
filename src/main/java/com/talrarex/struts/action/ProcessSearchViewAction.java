/*
 * Opens a saved dynamic search view for a process definition. execute validates the processDefId
 * and viewType parameters, finds the view of that type and encodes its search form model. It
 * stores the encoding in the session's search-form cache under a fresh random id, then redirects
 * to the advanced search action with that id.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.dynamic.ProcessSearchView;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewService;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewType;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.support.form.cache.SearchFormCache;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProcessSearchViewAction extends Action {
    
    /**
     * Both services are fetched from the Spring context once, when the class loads, and are shared
     * by all requests.
     */
    private static final ProcessSearchViewService processSearchViewService = SpringContext.getBean(ProcessSearchViewService.class);
    private static final SearchFormCache searchFormCache = SpringContext.getBean(SearchFormCache.class);
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String processDefId = request.getParameter("processDefId");
        String viewType = request.getParameter("viewType");
        
        // Missing or blank parameters end the request with an IllegalArgumentException carrying a
        // localized message.
        if (StringUtils.isBlank(processDefId) || StringUtils.isBlank(viewType)) {
            throw new IllegalArgumentException(MessageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania_widoku_dynamicznego"));
        }
        
        // viewType must exactly match a ProcessSearchViewType constant name; any other value makes
        // valueOf throw IllegalArgumentException.
        ProcessSearchViewType processSearchViewType = ProcessSearchViewType.valueOf(viewType);
        Optional<ProcessSearchView> processSearchView = processSearchViewService.findViewForProcessDefIdAndType(processDefId, processSearchViewType);
        
        // A process with no view of the requested type ends the request with an unchecked
        // exception.
        if (!processSearchView.isPresent()) {
            throw new RuntimeException();
        }
        String encodedSearchFormModel = processSearchViewService.encodeSearchFormModel(processSearchView.get());
        
        Map<String, String> sessionCache = searchFormCache.getCache(request.getSession(false));
        // A random UUID key keeps separate searches in the same session from overwriting each
        // other's cached model.
        String searchId = UUID.randomUUID().toString();
        sessionCache.put(searchId, encodedSearchFormModel);
        
        return new ActionForward(String.format("NewAdvanceProcessSearch.do?searchId=%s&searchFormModel", searchId, encodedSearchFormModel), true);
    }
}
