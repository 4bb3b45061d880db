/*
 * Formats a password policy update for the audit log. It reads thirteen raw settings and writes
 * them under AuditParamsNames keys in a fixed order. Numeric settings that may be absent are
 * normalised to empty text with ensureTextValueNotNull, and on/off switches go through
 * translateBooleanValue with the current request locale. The profile key and the two length limits
 * are copied as they are. Any exception while formatting is logged, and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class PasswordPolicyUpdateFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(PasswordPolicyUpdateFormatter.class);

    /**
     * These are the raw parameter names read from the incoming map; the output uses the enum names
     * instead.
     */
    private final String profileKeyKey = "profileKey";
    private final String changePasswordTimeKey = "changePasswordTime";
    private final String minPasswordLengthKey = "minPasswordLength";
    private final String maxPasswordLengthKey = "maxPasswordLength";
    private final String requireVariableLetterSizeKey = "requireVariableLetterSize";
    private final String requireNumbersKey = "requireNumbers";
    private final String requireSpecialCharactersKey = "requireSpecialCharacters";
    private final String numberOfRememberedBackPasswordsKey = "numberOfRememberedBackPasswords";
    private final String blockAfterLoginAttemptsKey = "blockAfterLoginAttempts";
    private final String unblockAfterKey = "unblockAfter";
    private final String sendUnblockingEmailKey = "sendUnblockingEmail";
    private final String forcePassChangeKey = "forcePassChange";
    private final String allowUniversalPasswordLoginKey = "allowUniversalPasswordLogin";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String profileKey = map.get(profileKeyKey);
            String changePasswordTime = map.get(changePasswordTimeKey);
            String minPasswordLength = map.get(minPasswordLengthKey);
            String maxPasswordLength = map.get(maxPasswordLengthKey);
            String requireVariableLetterSize = map.get(requireVariableLetterSizeKey);
            String requireNumbers = map.get(requireNumbersKey);
            String requireSpecialCharacters = map.get(requireSpecialCharactersKey);
            String numberOfRememberedBackPasswords = map.get(numberOfRememberedBackPasswordsKey);
            String blockAfterLoginAttempts = map.get(blockAfterLoginAttemptsKey);
            String unblockAfter = map.get(unblockAfterKey);
            String sendUnblockingEmail = map.get(sendUnblockingEmailKey);
            String forcePassChange = map.get(forcePassChangeKey);
            String allowUniversalPasswordLogin = map.get(allowUniversalPasswordLoginKey);

            // The locale is read once from the current thread's context and used for every boolean
            // translation below.
            Locale locale = LocaleContextHolder.getLocale();

            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            // The profile key and the two length limits are copied without normalisation, so a
            // missing one is stored as null rather than as empty text.
            formattedMap.put(AuditParamsNames.PROFILEKEY.toString(), profileKey);
            // Null or the text "null" becomes an empty string, so an unset change interval shows
            // blank instead of the word null.
            formattedMap.put(AuditParamsNames.CHANGEPASSWORDTIME.toString(), ensureTextValueNotNull(changePasswordTime));
            formattedMap.put(AuditParamsNames.MINPASSWORDLENGTH.toString(), minPasswordLength);
            formattedMap.put(AuditParamsNames.MAXPASSWORDLENGTH.toString(), maxPasswordLength);
            // Each flag may be a single value or an "old;new" pair; for example, "off;on" shows
            // the FALSE label, then " > ", then the TRUE label, and a missing flag shows the FALSE
            // label.
            formattedMap.put(AuditParamsNames.REQUIREVARIABLELETTERSIZE.toString(),translateBooleanValue(requireVariableLetterSize, locale));
            formattedMap.put(AuditParamsNames.REQUIRENUMBERS.toString(), translateBooleanValue(requireNumbers, locale));
            formattedMap.put(AuditParamsNames.REQUIRESPECIALCHARACTERS.toString(), translateBooleanValue(requireSpecialCharacters, locale));
            // Like the change interval, the remembered-password count, attempt limit and unblock
            // time are shown blank when unset or when they contain the text "null".
            formattedMap.put(AuditParamsNames.NUMBEROFREMEMBEREDBACKPASSWORDS.toString(), ensureTextValueNotNull(numberOfRememberedBackPasswords));
            formattedMap.put(AuditParamsNames.BLOCKAFTERLOGINATTEMPTS.toString(), ensureTextValueNotNull(blockAfterLoginAttempts));
            formattedMap.put(AuditParamsNames.UNBLOCKAFTER.toString(), ensureTextValueNotNull(unblockAfter));
            // The email, forced-change and universal-login switches follow the same boolean rule,
            // so any value other than blank, null, off or false counts as TRUE.
            formattedMap.put(AuditParamsNames.SENDUNBLOCKINGEMAIL.toString(), translateBooleanValue(sendUnblockingEmail, locale));
            formattedMap.put(AuditParamsNames.FORCEPASSCHANGE.toString(), translateBooleanValue(forcePassChange, locale));
            formattedMap.put(AuditParamsNames.ALLOW_UNIVERSAL_PASSWORD_LOGIN.toString(), translateBooleanValue(allowUniversalPasswordLogin, locale));


            return formattedMap;
        } catch (Exception e) {
            // Any failure, for example an unknown message key, is logged with its stack trace, and
            // the caller gets an empty map, so no partial policy is recorded.
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
