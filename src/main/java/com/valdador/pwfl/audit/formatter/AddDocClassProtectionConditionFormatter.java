/*
 * Builds the display map for an audit event that adds a protection condition to a document class.
 * format parses the raw ids and flags, then looks up the document class through ServiceFactory and
 * the index through a Spring-managed finder. For each lookup it writes the translated name when
 * the object is found and falls back to the raw id otherwise. The user, flag and condition-type
 * values are turned into readable text through AuditTools and MessageHelper. Nothing is caught, so
 * a missing or malformed docClassId or conditionType makes the call throw to its caller.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

public class AddDocClassProtectionConditionFormatter extends Formatter {

	private final String docClassIdKey = "docClassId";
	private final String userIdKey = "userId";
	private final String isGroupKey = "isGroup";
	private final String conditionTypeKey = "conditionType";
	private final String docClassIndexIdKey = "docClassIndexId";
	private final String operatorKey = "operator";
	private final String isNegationKey = "isNegation";
	private final String valueKey = "value";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {

		// Parameters
		Long docClassId = Long.valueOf(map.get(docClassIdKey));
		String userId = map.get(userIdKey);
		// Boolean.valueOf gives true only for "true" ignoring case, and false for null or any
		// other text. The flag later picks the message key: true gives AUDIT_PARAM_VALUE_TRUE, and
		// null gives AUDIT_PARAM_VALUE_FALSE.
		Boolean isGroup = Boolean.valueOf(map.get(isGroupKey));
		// Enum valueOf throws if the key is absent or if the text does not exactly match a
		// constant name.
		DocumentAuthorizationConditionType conditionType = DocumentAuthorizationConditionType
				.valueOf(map.get(conditionTypeKey));
		String docClassIndexIdString = map.get(docClassIndexIdKey);
		// A blank or missing index id becomes -1, which is passed to the finder below in place of
		// a real id.
		Long docClassIndexId = StringUtils.isNotBlank(docClassIndexIdString)
				? Long.valueOf(docClassIndexIdString)
				: -1L;
		String operator = map.get(operatorKey);
		// This flag follows the same rule as isGroup, so anything other than "true" ends up as the
		// AUDIT_PARAM_VALUE_FALSE message.
		Boolean isNegation = Boolean.valueOf(map.get(isNegationKey));
		String value = map.get(valueKey);

		// Formatter's output
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

		// Retrieving documentClass
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		DocumentClass documentClass = documentClassService.get(docClassId);

		// Adding documentClass to formatter's output
		if (documentClass != null) {
			String documentClassName = documentClassService.getDocumentClassTranslation(docClassId,
					TranslatedFieldType.NAME);
			// Only the translated name is written here. DOC_CLASS_ID appears only when the class
			// lookup returns null.
			formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.name(), documentClassName);
		} else {
			formattedMap.put(AuditParamsNames.DOC_CLASS_ID.name(), docClassId.toString());
		}

		// Adding userName to formatter's output
		formattedMap.put(AuditParamsNames.USER_NAME.name(), AuditTools.getUserRealName(userId));

		// Adding isGroup to formatter's output
		formattedMap.put(AuditParamsNames.IS_GROUP.name(),
				MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(isGroup.toString().toUpperCase())));

		// Adding conditionType to formatter's output
		formattedMap.put(AuditParamsNames.CONDITION_RIGHT_TYPE.name(), MessageHelper.getMessage(conditionType.getValue()));

		// Retrieving documentClassIndex
		DocumentClassIndexFinder documentClassIndexFinder = SpringContext.getBean(DocumentClassIndexFinder.class);
		// When no index id was given, this lookup runs with -1. Whatever the finder returns for
		// that id decides which branch below runs.
		DocumentClassIndex documentClassIndex = documentClassIndexFinder.get(docClassIndexId);

		// Adding documentClassIndex to formatter's output
		if (documentClassIndex != null) {
			String documentClassIndexName = documentClassService
					.getDocumentClassIndexTranslation(docClassIndexId, TranslatedFieldType.NAME);
			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_NAME.name(), documentClassIndexName);
		} else {
			// The fallback uses the raw input string, so a blank or missing index id is written as
			// that same blank or null value, not as -1.
			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_ID.name(), docClassIndexIdString);
		}

		// Adding isNegation to formatter's output
		formattedMap.put(AuditParamsNames.CONDITION_RIGHT_IS_NEGATION.name(),
				MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(isNegation.toString().toUpperCase())));

		// Adding operator to formatter's output
		formattedMap.put(AuditParamsNames.CONDITION_RIGHT_OPERATOR.name(), operator);

		// Adding value to formatter's output
		formattedMap.put(AuditParamsNames.CONDITION_RIGHT_VALUE.name(), value);

		return formattedMap;
	}

}
