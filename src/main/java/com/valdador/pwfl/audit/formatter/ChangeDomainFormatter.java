/*
 * Copies the eight domain connection settings of a domain change event into labelled audit entries
 * in a fixed order. No lookup or translation takes place, so every value is stored as received and
 * absent keys give null values.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeDomainFormatter extends Formatter{
	
	private static final Logger log = LoggerFactory.getLogger(ChangeDomainFormatter.class);

    /**
     * Keys expected in the incoming params, each copied one-to-one to a matching label.
     */
    private final String domainIdKey = "domainId";
    private final String domainNameKey = "domainName";
    private final String domainServerKey = "domainServer";
    private final String domainServerPortKey = "domainServerPort";
    private final String domainUserKey = "domainUser";
    private final String domainBaseSearchKey = "domainBaseSearch";
    private final String usernameTemplateKey = "usernameTemplate";
    private final String domainSpnegoKey = "domainSpnego";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String domainId = params.get(domainIdKey);
			String domainName = params.get(domainNameKey);
			String domainServer = params.get(domainServerKey);
			String domainServerPort = params.get(domainServerPortKey);
			String domainUser = params.get(domainUserKey);
			String domainBaseSearch = params.get(domainBaseSearchKey);
			String usernameTemplate = params.get(usernameTemplateKey);
			String domainSpnego = params.get(domainSpnegoKey);

			// The insertion order below is the order in which the entries are iterated.
			LinkedHashMap<String, String> result = new LinkedHashMap<>();
						
			result.put(AuditParamsNames.DOMAINID.toString(), domainId);
			result.put(AuditParamsNames.DOMAINNAME.toString(), domainName);
			result.put(AuditParamsNames.DOMAINSERVER.toString(), domainServer);
			result.put(AuditParamsNames.DOMAINSERVERPORT.toString(), domainServerPort);
			result.put(AuditParamsNames.DOMAINUSER.toString(), domainUser);
			result.put(AuditParamsNames.DOMAINBASESEARCH.toString(), domainBaseSearch);
			result.put(AuditParamsNames.USERNAMETEMPLATE.toString(), usernameTemplate);
			result.put(AuditParamsNames.DOMAINSPNEGO.toString(), domainSpnego);
						
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		// Reached after a logged exception; for example, a null params map makes the first get
		// throw, and this empty map is returned.
		return new LinkedHashMap<>();
	}
}
