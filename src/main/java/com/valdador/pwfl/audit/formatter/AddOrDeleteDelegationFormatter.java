/*
 * Turns the raw parameters of a delegation audit event into an ordered map from audit labels to
 * readable values. The process, participant, user and delegated-user ids are resolved into
 * localized names using the current thread's locale from LocaleContextHolder, while the start and
 * finish dates are copied as they are. The delegation id, error message and adding type are
 * optional and appear only when their key is present in the input. Any exception during formatting
 * is logged, and the caller then receives an empty map rather than a partial one.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class AddOrDeleteDelegationFormatter extends Formatter {
	public static Logger log = Logger.getLogger(AddOrDeleteDelegationFormatter.class);

    /**
     * Keys read from the incoming params map; although some are named as names, the values found
     * under them are ids, which format resolves to display names.
     */
    private final String processDefIdKey = "processName";
    private final String participantIdKey = "participantName";
    private final String userIdKey = "usernameId";
    private final String delegatedUserIdKey = "delegatedUserName";
    private final String startDateKey = "startDate";
    private final String finishDateKey = "finishDate";
    private final String userDelegationIdKey = "userDelegationId";
    private final String addingTypeKey = "addingType";
    private final String errorMessage = "ERROR_MESSAGE";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> params) {
    	try {
    		String processDefId = params.get(processDefIdKey);
    		String participantId = params.get(participantIdKey);
    		String userId = params.get(userIdKey);
    		String delegatedUserId = params.get(delegatedUserIdKey);
    		Locale locale = LocaleContextHolder.getLocale();
    		
    		// The order of the puts below fixes the iteration order of the returned LinkedHashMap,
    		// so the delegation id and error message come first when they are present.
    		LinkedHashMap<String, String> result = new LinkedHashMap<>(); 
    		if(params.containsKey(userDelegationIdKey))
    			result.put(AuditParamsNames.DELEGATIONID.toString(), params.get(userDelegationIdKey));
    		
    		// The stored value is first treated as a message key. If MessageHelper.getMessage
    		// throws, the raw value is stored instead, so an unknown key still yields an entry
    		// rather than losing the whole map.
    		if(params.containsKey(errorMessage)){
    			try{
    				result.put(AuditParamsNames.ERROR_MESSAGE.toString(), MessageHelper.getMessage(params.get(errorMessage)));
    			}catch(Exception e){
    				result.put(AuditParamsNames.ERROR_MESSAGE.toString(), params.get(errorMessage));
    			}
    		}
    		
    		// Absent keys give null ids here. Any exception thrown by these lookups skips the
    		// remaining puts and ends in the empty map below.
    		result.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId, locale));
			result.put(AuditParamsNames.PARTICIPANT_NAME.toString(), getParticipantName(participantId, processDefId, locale));
			result.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
			result.put(AuditParamsNames.DELEGATED_USER_NAME.toString(),  AuditTools.getUserRealName(delegatedUserId));
			// Dates are copied without formatting and are null when their keys are absent.
			result.put(AuditParamsNames.DATE_FROM.toString(), params.get(startDateKey));
			result.put(AuditParamsNames.DATE_TO.toString(), params.get(finishDateKey));
			
			// Unlike the error message, a failure to translate the adding type is not caught
			// locally, so it discards every entry through the outer catch.
			if(params.containsKey(addingTypeKey))
				result.put(AuditParamsNames.DELEGATION_ADDING_TYPE.toString(), MessageHelper.getMessage(params.get(addingTypeKey)));
	
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	
		// Reached only after an exception, so callers always get a map back, never null.
		return new LinkedHashMap<>();
    }
    
    /**
     * "*" stands for every process and maps to the message key "Wszystkie". Any other id,
     * including null, goes through the inherited getProcessName overload with an I18Nxpdl built
     * for the locale. StringUtils.equals is null-safe, so null never matches "*".
     */
    private String getProcessName(String processDefId, Locale locale){
		if(StringUtils.equals(processDefId, "*")){
			return MessageHelper.getMessage("Wszystkie", locale, new Object[]{});
		}else{
			I18Nxpdl i18Nxpdl = new I18Nxpdl(locale);
			return getProcessName(processDefId, i18Nxpdl);
		}
	}
	
	/**
	 * "*" maps to the message key "Wszyscy". Otherwise the package owning the process definition
	 * is looked up, and when none is found an empty string is returned without any translation.
	 */
	private String getParticipantName(String participantId, String processDefId, Locale locale){
		if(StringUtils.equals(participantId, "*")){
			return MessageHelper.getMessage("Wszyscy", locale, new Object[]{});
		}else{
			I18Nxpdl xpdl = new I18Nxpdl(locale);
			String pkgId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
			if(StringUtils.isBlank(pkgId))
				return "";
			
			// Two keys are built for the same participant, one scoped to the process inside the
			// package and one scoped to the package alone, and both are passed to getString.
			String participantXpath = XpdlKey.forPackage(pkgId).forProcess(processDefId).forParticipant(participantId).getKey();
			String participantInPackageXpath =  XpdlKey.forPackage(pkgId).forParticipant(participantId).getKey();
			
			return xpdl.getString(participantXpath, participantInPackageXpath);
		}
	}
}
