/*
 * Copies the fields of a user-creation audit event into labelled entries. Only the
 * self-password-assign flag is translated, through the inherited translateBooleanValue with the
 * current locale. Absent keys give null values, and an exception is logged and returns an empty
 * map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class AddUserFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(AddUserFormatter.class);
    /**
     * The value read from "userId" is stored under the USERNAME label below.
     */
    private final String userIdKey = "userId";
    private final String userFirstNameKey = "userFirstName";
    private final String userLastNameKey = "userLastName";
    private final String userEmailKey = "userEmail";
    private final String userNumberKey = "userNumber";
    private final String userGroupNameKey = "userGroupName";
    private final String userPositionsNameKey = "userPositionsName";
    private final String selfPasswordAssignKey = "selfPasswordAssign";


    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> params) {
        try {
            String userId = params.get(userIdKey);
            String userFirstName = params.get(userFirstNameKey);
            String userLastName = params.get(userLastNameKey);
            String userEmail = params.get(userEmailKey);
            String userNumber = params.get(userNumberKey);
            String userGroupName = params.get(userGroupNameKey);
            String userPositionsName = params.get(userPositionsNameKey);
            String selfPasswordAssign = params.get(selfPasswordAssignKey);

            // Insertion order sets the display order: identity first, then contact, number, group,
            // positions, and finally the password flag.
            LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
            result.put(AuditParamsNames.USERNAME.toString(), userId);
            result.put(AuditParamsNames.USERFIRSTNAME.toString(), userFirstName);
            result.put(AuditParamsNames.USERLASTNAME.toString(), userLastName);
            result.put(AuditParamsNames.USEREMAIL.toString(), userEmail);
            result.put(AuditParamsNames.USERNUMBER.toString(), userNumber);
            result.put(AuditParamsNames.USERGROUPNAME.toString(), userGroupName);
            result.put(AuditParamsNames.USERPOSITIONSNAME.toString(), userPositionsName);
            // The only translated field; a missing flag reaches translateBooleanValue as null.
            result.put(AuditParamsNames.SELFPASSWORDASSIGN.toString(), translateBooleanValue(selfPasswordAssign, LocaleContextHolder.getLocale()));
           

            return result;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return new LinkedHashMap<String, String>();
    }

}
