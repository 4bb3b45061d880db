/*
 * Copies a trial license's start and finish dates into audit entries, keyed by the enum constant
 * names.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivateTrialLicenseFormatter extends Formatter {
    
    private static final Logger log = LoggerFactory.getLogger(ActivateTrialLicenseFormatter.class);
    
    private final String startDateKey = "startDate";
    private final String finishDateKey = "finishDate";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String startDate = map.get(startDateKey);
            String finishDate = map.get(finishDateKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            // The start date is always stored, even when the key is absent and the value is
            // therefore null.
            formattedMap.put(AuditParamsNames.TRIAL_DATE_START.name(), startDate);
            // A blank finish date is left out entirely rather than stored empty.
            if (StringUtils.isNotBlank(finishDate)) {
                formattedMap.put(AuditParamsNames.TRIAL_DATE_FINISH.name(), finishDate);
            }
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

}
