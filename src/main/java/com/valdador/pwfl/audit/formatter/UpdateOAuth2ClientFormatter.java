/*
 * Turns the parameter map of an OAuth2 client update audit entry into an ordered map of display
 * entries. format reads seven values by their key constants, passes each through the inherited
 * formatTextValueChange, and stores them under AuditParamsNames keys. Every entry is written even
 * when its input key is absent, carrying whatever formatTextValueChange returns for null.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class UpdateOAuth2ClientFormatter  extends Formatter {
    private final String idKey = "OAUTH2_CLIENT_ID";
	private final String authenticationMethodKey = "OAUTH2_AUTHENTICATION_METHOD";
	private final String nameKey = "OAUTH2_CLIENT_NAME";	
	private final String clientIdKey = "OAUTH2_CLIENT_CLIENT_ID";	
	private final String scopeKey = "OAUTH2_CLIENT_SCOPE";	
	private final String authorizationUrlKey = "OAUTH2_CLIENT_AUTHORIZATION_URL";	
	private final String tokenUrlKey = "OAUTH2_CLIENT_TOKEN_URL";	

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> inputMap) {
    	
    	String id = inputMap.get(idKey);
    	String authenticationMethod = inputMap.get(authenticationMethodKey);
    	String name = inputMap.get(nameKey);
    	String clientId = inputMap.get(clientIdKey);
        String scope = inputMap.get(scopeKey);
        String authorizationUrl = inputMap.get(authorizationUrlKey);
        String tokenUrl = inputMap.get(tokenUrlKey);
        
        // The insertion order of these puts fixes the order of entries in the returned map; no
        // value here is translated as a boolean or left out when missing.
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        data.put(AuditParamsNames.OAUTH2_CLIENT_ID.toString(), formatTextValueChange(id));
        data.put(AuditParamsNames.OAUTH2_AUTHENTICATION_METHOD.toString(), formatTextValueChange(authenticationMethod));
        data.put(AuditParamsNames.OAUTH2_CLIENT_NAME.toString(), formatTextValueChange(name));
        data.put(AuditParamsNames.OAUTH2_CLIENT_CLIENT_ID.toString(), formatTextValueChange(clientId));
        data.put(AuditParamsNames.OAUTH2_CLIENT_SCOPE.toString(), formatTextValueChange(scope));
        data.put(AuditParamsNames.OAUTH2_CLIENT_AUTHORIZATION_URL.toString(), formatTextValueChange(authorizationUrl));
        data.put(AuditParamsNames.OAUTH2_CLIENT_TOKEN_URL.toString(), formatTextValueChange(tokenUrl));

        return data;
    }
}
