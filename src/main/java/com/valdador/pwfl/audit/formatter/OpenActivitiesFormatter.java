/*
 * Formats the audit entry for a listing of open activities. It turns the filter state into a
 * translated label and resolves each process definition id to a display name with one locale-bound
 * XPDL translator. It also shows the sort column unchanged and the sort direction as a translated
 * ascending or descending label.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.SortDirection;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class OpenActivitiesFormatter extends Formatter {

    public static Logger log = Logger.getLogger( OpenActivitiesFormatter.class );

    private final String stateKey = "state";
    private final String processDefinitionIdsKey = "processDefinitionIds";
    private final String sortByKey = "sortBy";
    private final String sortDirectionKey = "sortDirection";


    @Override
    public LinkedHashMap<String, String> format( HashMap<String, String> map ) {
        try{
            String state = map.get(stateKey);
            // The ids are expected to be joined by exactly ", "; a missing entry throws
            // NullPointerException here, and the catch then returns an empty map.
            List<String> processDefinitionIds = Arrays.asList(map.get(processDefinitionIdsKey).split(", "));
            String sortBy = map.get(sortByKey);
            // valueOf rejects null or unknown names, which also ends in an empty result.
            SortDirection sortDirection = SortDirection.valueOf(map.get(sortDirectionKey));

            Locale locale = LocaleContextHolder.getLocale();

            // One translator is created per call and shared by every id in the stream below.
            I18Nxpdl xpdl = new I18Nxpdl(locale);

            // Each id goes through getProcessName, so unknown ids appear as their raw text; for
            // example, "p1, p2" becomes "Name1, p2" when only p1 has a package.
            String processTypes = processDefinitionIds.stream()
                    .map(processDefId -> getProcessName(processDefId, xpdl))
                    .collect(Collectors.joining(", "));

            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            // The state is upper-cased to build the message key, so "open" looks up
            // ActivityState_OPEN; a null state throws and empties the result.
            formattedMap.put(AuditParamsNames.ACTIVITY_STATE.name(), MessageHelper.getMessage("ActivityState_" + state.toUpperCase()));
            formattedMap.put(AuditParamsNames.PROCESS_TYPES.name(), processTypes);
            formattedMap.put(AuditParamsNames.SORT_BY.name(), sortBy);
            // Only ASC shows the ascending label; every other direction shows the descending one.
            formattedMap.put(AuditParamsNames.SORT_DIRECTION.name(), sortDirection.equals(SortDirection.ASC) ? MessageHelper.getMessage("Rosnaco") : MessageHelper.getMessage("Malejaco"));

            return formattedMap;
        }catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
