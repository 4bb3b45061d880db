/*
 * Holds the shared helpers that turn raw audit parameters into display text; the default format
 * copies the incoming map unchanged, and subclasses override it and call the protected helpers.
 * Most helpers accept either a single value or an "old;new" pair split on the first semicolon, and
 * render a pair as "A > B" with each side translated separately. Process, activity and variable
 * names are found by looking up the XPDL package for a process definition and then an I18Nxpdl
 * key. When the lookup returns the key itself, the name comes from the XPDL definition or falls
 * back to the raw id. No helper keeps state between calls.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.audit.form.FormatterHandler;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

public class Formatter implements FormatterHandler {

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        // The copy keeps whatever iteration order the source HashMap gives, so the output order is
        // not fixed by the caller.
        return new LinkedHashMap<>(map);
    }

    protected String ensureTextValueNotNull(String value) {
        // Both Java null and the literal text "null" in any letter case, such as "NULL", become an
        // empty string.
        return (value != null && !value.equalsIgnoreCase("null")) ? value : "";
    }

    protected String translateIndexType(String type, Locale locale) {
        // The limit -1 keeps trailing empty parts, so "integer;" splits into ["integer", ""] and
        // is shown as a change to an empty value; only the first two parts are used, so "a;b;c"
        // ignores "c".
        if (StringUtils.isNotBlank(type) && type.split(";", -1).length > 1) {
            String[] types = type.split(";", -1);
            return translateIndexTypeName(types[0], locale) + " > " + translateIndexTypeName(types[1], locale);
        } else {
            return translateIndexTypeName(type, locale);
        }
    }

    /**
     * Any value not in the list, including null, is returned unchanged without translation.
     */
    protected String translateIndexTypeName(String type, Locale locale) {
        if (StringUtils.equals(type, "integer")) {
            return MessageHelper.getMessage("Calkowity", locale);
        } else if (StringUtils.equals(type, "float")) {
            return MessageHelper.getMessage("Zmiennoprzecinkowy", locale);
        } else if (StringUtils.equals(type, "string")) {
            return MessageHelper.getMessage("Tekstowy", locale);
        } else if (StringUtils.equals(type, "date")) {
            return MessageHelper.getMessage("Data", locale);
        } else if (StringUtils.equals(type, "list")) {
            return MessageHelper.getMessage("Lista_wartosci", locale);
        } else if (StringUtils.equals(type, "boolean")) {
            return MessageHelper.getMessage("Logiczny", locale);
        } else {
            return type;
        }
    }

    /**
     * Uses the same pair rule as translateIndexType, so "read;delete" renders as the read label,
     * then " > ", then the delete label.
     */
    protected String translateRightLevel(String rightLevel, Locale locale) {
        if (StringUtils.isNotBlank(rightLevel) && rightLevel.split(";", -1).length > 1) {
            String[] levels = rightLevel.split(";", -1);
            return translateRightLevelName(levels[0], locale) + " > " + translateRightLevelName(levels[1], locale);
        } else {
            return translateRightLevelName(rightLevel, locale);
        }
    }

    /**
     * Every other input, including null, empty or an unknown level, falls through to the "Brak"
     * message.
     */
    protected String translateRightLevelName(String rightLevel, Locale locale) {
        if (StringUtils.equals(rightLevel, "read")) {
            return MessageHelper.getMessage("Odczyt", locale);
        } else if (StringUtils.equals(rightLevel, "modify")) {
            return MessageHelper.getMessage("Modyfikacja", locale);
        } else if (StringUtils.equals(rightLevel, "delete")) {
            return MessageHelper.getMessage("Usuwanie", locale);
        } else {
            return MessageHelper.getMessage("Brak", locale);
        }
    }

    /**
     * A blank value or one without a semicolon is translated as a single type.
     */
    protected String translateDocumentDetachProtectionType(String documentDetach, Locale locale) {
        if (StringUtils.isNotBlank(documentDetach) && documentDetach.split(";", -1).length > 1) {
            String[] types = documentDetach.split(";", -1);
            return translateDocumentDetachProtectionTypeName(types[0], locale) + " > " + translateDocumentDetachProtectionTypeName(types[1], locale);
        } else {
            return translateDocumentDetachProtectionTypeName(documentDetach, locale);
        }
    }

    /**
     * Calls equals on the enum's type string, so a null input safely reaches the final branch and
     * gets the "Default" message.
     */
    protected String translateDocumentDetachProtectionTypeName(String documentDetach, Locale locale) {
        if (DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getType().equals(documentDetach)) {
            return MessageHelper.getMessage("Added_here", locale);
        } else if (DocumentDetachProtectionTypes.ALWAYS.getType().equals(documentDetach)) {
            return MessageHelper.getMessage("Always", locale);
        } else {
            return MessageHelper.getMessage("Default", locale);
        }
    }

    protected String translateBooleanValue(String value, Locale locale) {
        // Unlike the other pair helpers, this only checks for null, so a blank value is handled as
        // a single value and maps to FALSE.
        if (value != null && value.split(";", -1).length > 1) {
            String[] changedValues = value.split(";", -1);
            String oldValue = getBooleanValue(changedValues[0]);
            String newValue = getBooleanValue(changedValues[1]);
            // For example, "on;off" looks up AUDIT_PARAM_VALUE_TRUE and AUDIT_PARAM_VALUE_FALSE
            // and joins the two texts with " > ".
            return MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(oldValue.toUpperCase()), locale) + " > "
                    + MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(newValue.toUpperCase()), locale);
        }
        return MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(getBooleanValue(value).toUpperCase()), locale);
    }

    /**
     * Blank, "null", "off" and "false" in any case give FALSE; any other text, including "0" or
     * "no", gives TRUE.
     */
    protected String getBooleanValue(String value) {
        if (StringUtils.isBlank(value) || "null".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
            return "FALSE";

        return "TRUE";
    }


    /**
     * Returns the parts untranslated, so "a;b" becomes "a > b"; a blank value or one without a
     * semicolon is returned as it is, including null.
     */
    protected String getCustomName(String value) {
        if (StringUtils.isNotBlank(value) && value.split(";", -1).length > 1) {
            String[] values = value.split(";", -1);
            return values[0] + " > " + values[1];
        } else
            return value;
    }

    /**
     * Each side is used as a message key without an explicit locale, and a blank side becomes an
     * empty string, so ";key" renders as " > " plus the translation of key.
     */
    protected String getTranslatedCustomName(String value) {
        if (StringUtils.isNotBlank(value) && value.split(";", -1).length > 1) {
            String[] values = value.split(";", -1);

            String translatedValue1 = StringUtils.isNotBlank(values[0]) ? MessageHelper.getMessage(values[0]) : "";
            String translatedValue2 = StringUtils.isNotBlank(values[1]) ? MessageHelper.getMessage(values[1]) : "";

            return translatedValue1 + " > " + translatedValue2;
        }

        return StringUtils.isNotBlank(value) ? MessageHelper.getMessage(value) : "";
    }

    /**
     * Package-private and static, so it can be called by other classes in this package without an
     * instance.
     */
    static String buildSymbolAndNameChange(String value) {
        if (StringUtils.isNotBlank(value) && value.split(";", -1).length > 1) {
            String[] values = value.split(";", -1);
            return buildSymbolAndName(values[0]) + " > " + buildSymbolAndName(values[1]);
        } else
            return buildSymbolAndName(value);
    }

    /**
     * Only the first two " - " parts are kept, so "S - N - X" becomes "S - N"; text without the
     * separator is returned unchanged.
     */
    static String buildSymbolAndName(String value) {
        if (StringUtils.isNotBlank(value)) {
            String[] values = value.split(" - ", -1);
            if (values.length > 1) {
                return values[0] + " - " + values[1];
            }
        }

        return value;
    }

    /**
     * If the package is unknown, the raw processDefId is returned.
     */
    protected String getProcessName(String processDefId, I18Nxpdl xpdl) {
        org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
        if (pack != null) {
            WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
            String key = XpdlKey.forPackage(pack.getId()).forProcess(processDefId).getKey();

            String processName = xpdl.getString(key);

            // A lookup that returns the key itself counts as a missing translation, so the name
            // from the XPDL workflow process is used instead.
            if (key.equals(processName)) {
                return wp.getName();
            } else {
                return processName;
            }
        } else {
            return processDefId;
        }
    }

    protected String getActivityName(String processDefId, String activityDefId, I18Nxpdl xpdl) {
        org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
        if (pack != null) {
            String key = XpdlKey.forPackage(pack.getId()).forProcess(processDefId).forActivity(activityDefId).getKey();

            String activityName = xpdl.getString(key);

            // With no translation, the process's activities are searched for the first one whose
            // id matches; if none matches, the raw activityDefId is returned.
            if (key.equals(activityName)) {
                WorkflowProcess wp = pack.getWorkflowProcess(processDefId);

                List<Activity> activities = wp.getActivities().toElements();
                java.util.Optional<Activity> activity = activities.stream().filter(wpActivity -> wpActivity.getId().equals(activityDefId)).findFirst();
                return activity.isPresent() ? activity.get().getName() : activityDefId;

            } else {
                return activityName;
            }
        } else {
            return activityDefId;
        }
    }

    protected String formatTextValueChange(String changeString) {
        if (StringUtils.isNotBlank(changeString)) {
            // Without a limit, split drops trailing empty parts: "a;" gives ["a"] and renders "a >
            // ", ";b" gives ["", "b"] and renders " > b", and ";" gives an empty array and renders
            // "".
            final String[] separatedValues = changeString.split(";");
            if (separatedValues.length == 0) {
                return "";
            } else if (separatedValues.length == 1) {
                return separatedValues[0] + " > ";
            } else {
                return String.format("%s > %s", separatedValues[0], separatedValues[1]);
            }
        } else {
            return "";
        }
    }


    /**
     * Uses the current request locale. Falls back to variableId when the package is unknown or the
     * translation is empty or missing.
     */
    protected String translateReplacementVariableName(String processDefId, String variableId) {
        XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
        I18Nxpdl xpdlTranslator = new I18Nxpdl(LocaleContextHolder.getLocale());

        org.enhydra.shark.xpdl.elements.Package pack = xpdlPackageManager.getPackageByProcessDefinitionId(processDefId);

        if (pack == null) {
            return variableId;
        }

        String key = XpdlKey
                .forPackage(pack.getId())
                .forProcess(processDefId)
                .forDataField(variableId)
                .getKey();
        String translatedName = xpdlTranslator.getString(key);


        // A missing translation is detected when the lookup returns the key unchanged, in the same
        // way as getProcessName.
        return (translatedName.isEmpty() || key.equals(translatedName)) ? variableId : translatedName;
    }

    /**
     * The value must not be null; it is lower-cased to form the key, so "ABC" looks up
     * changeuser.replacement.type.abc.
     */
    protected String translateUserInfoType(String value) {
        return MessageHelper.getMessage("changeuser.replacement.type." + value.toLowerCase());
    }

}
