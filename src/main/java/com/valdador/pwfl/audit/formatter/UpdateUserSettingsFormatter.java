/*
 * Builds the audit display map for a user settings update from eight optional raw values. Each
 * value is copied unchanged under its AuditParamsNames key only when it is not blank, so the
 * result holds only the settings present in the input. No value is formatted or translated, and
 * any exception is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateUserSettingsFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(UpdateUserSettingsFormatter.class);

    private final String usernamesKey = "usernames";
    private final String languageKey = "language";
    private final String pageSizeKey = "pageSize";
    private final String defaultViewKey = "defaultView";
    private final String notifsKey = "notifs";
    private final String emailsKey = "emails";
    private final String taskAvatarKey = "taskAvatar";
    private final String viewAvatarKey = "viewAvatar";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> inputMap) {
        try {
        	LinkedHashMap<String, String> data = new LinkedHashMap<>();
            // StringUtils.isNotBlank rejects null, empty and whitespace-only strings, so, for
            // example, a pageSize of "  " is left out instead of being recorded.
            if (StringUtils.isNotBlank(inputMap.get(languageKey))) {
                data.put(AuditParamsNames.LANGUAGE.toString(), inputMap.get(languageKey));
            }
            if (StringUtils.isNotBlank(inputMap.get(pageSizeKey))) {
                data.put(AuditParamsNames.PAGE_SIZE.toString(), inputMap.get(pageSizeKey));
            }
            if (StringUtils.isNotBlank(inputMap.get(defaultViewKey))) {
                data.put(AuditParamsNames.DEFAULT_VIEW.toString(), inputMap.get(defaultViewKey));
            }
            if (StringUtils.isNotBlank(inputMap.get(notifsKey))) {
                data.put(AuditParamsNames.NOTIFICATIONS.toString(), inputMap.get(notifsKey));
            }
            if (StringUtils.isNotBlank(inputMap.get(emailsKey))) {
                data.put(AuditParamsNames.EMAILS.toString(), inputMap.get(emailsKey));
            }
            if (StringUtils.isNotBlank(inputMap.get(taskAvatarKey))) {
                data.put(AuditParamsNames.TASK_AVATAR.toString(), inputMap.get(taskAvatarKey));
            }
            if (StringUtils.isNotBlank(inputMap.get(viewAvatarKey))) {
                data.put(AuditParamsNames.VIEW_AVATAR.toString(), inputMap.get(viewAvatarKey));
            }
            // Usernames are checked last although their key is declared first, so when present
            // they appear after all settings in the insertion-ordered result.
            if (StringUtils.isNotBlank(inputMap.get(usernamesKey))) {
                data.put(AuditParamsNames.USERNAMES.toString(), inputMap.get(usernamesKey));
            }

            return data;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return new LinkedHashMap<>();
    }
}
