/*
 * Turns the parameters of a document-class update into an ordered display map. format reads every
 * known key and writes all entries in a fixed order, whether or not the value is present. Names,
 * the description and the icon fields pass through getCustomName from Formatter. Three flags go
 * through translateBooleanValue with the current locale. The expiration type is turned into
 * message text by translateExpirationType and translateExpirationTypeName through MessageHelper.
 * Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpdateDocClassFormatter extends Formatter {
    private static final Logger log = LoggerFactory.getLogger(UpdateDocClassFormatter.class);

    /**
     * Input keys, matched exactly as spelled against the incoming parameter map.
     */
    private final String docclassIdKey = "docclassId";
    private final String docclassNameKey = "docclassName";
    private final String docclassDescrKey = "docclassDescr";
    private final String maxFileSizeKey = "maxFileSize";
    private final String expireDocumentTypeKey = "expireDocumentType";
    private final String docclassExpiretionKey = "docclassExpiretion";
    private final String docclassExpiretion2Key = "docclassExpiretion2";
    private final String docclassExpiretion3Key = "docclassExpiretion3";
    private final String directoryNameKey = "directoryName";
    private final String docclassEncodingKey = "docclassEncoding";
    private final String docclassComperssingKey = "docclassComperssing";
    private final String cipherAlgorithmKey = "cipherAlgorithm";
    private final String keyLenghtKey = "keyLenght";
    private final String logicalConnectionKey = "logicalConnection";
    private final String docclassIndexingKey = "docclassIndexing";
    private final String iconKey = "icon";
    private final String iconColorKey = "iconColor";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> oldParameters) {
	try {
	    String docclassId = oldParameters.get(docclassIdKey);
	    String docclassName = oldParameters.get(docclassNameKey);
	    String docclassDescr = oldParameters.get(docclassDescrKey);
	    String maxFileSize = oldParameters.get(maxFileSizeKey);
	    String expireDocumentType = oldParameters.get(expireDocumentTypeKey);
	    String docclassExpiretion = oldParameters.get(docclassExpiretionKey);
	    String docclassExpiretion2 = oldParameters.get(docclassExpiretion2Key);
	    String docclassExpiretion3 = oldParameters.get(docclassExpiretion3Key);
	    String directoryName = oldParameters.get(directoryNameKey);
	    String docclassEncoding = oldParameters.get(docclassEncodingKey);
	    String docclassComperssing = oldParameters.get(docclassComperssingKey);
	    String cipherAlgorithm = oldParameters.get(cipherAlgorithmKey);
	    String keyLenght = oldParameters.get(keyLenghtKey);
	    String logicalConnection = oldParameters.get(logicalConnectionKey);
	    String docclassIndexing = oldParameters.get(docclassIndexingKey);
	    String iconName = oldParameters.get(iconKey);
	    String iconColor = oldParameters.get(iconColorKey);
	    Locale locale = LocaleContextHolder.getLocale();

	    // Every entry is put unconditionally, so without an exception the result always has the
	    // same keys in the same order, and a missing value becomes a null entry or whatever the
	    // applied helper returns for null.
	    LinkedHashMap<String, String> translatedParameters = new LinkedHashMap<>();
	    translatedParameters.put(AuditParamsNames.DOC_CLASS_ID.toString(), docclassId);
	    translatedParameters.put(AuditParamsNames.DOC_CLASS_NAME.toString(), getCustomName(docclassName));
	    translatedParameters.put(AuditParamsNames.DOCCLASSDESCR.toString(), getCustomName(docclassDescr));
	    translatedParameters.put(AuditParamsNames.MAXFILESIZE.toString(), maxFileSize);
	    // See translateExpirationType: a null value here stays null in the entry.
	    translatedParameters.put(AuditParamsNames.EXPIREDOCUMENTTYPE.toString(),
		    translateExpirationType(expireDocumentType));
	    translatedParameters.put(AuditParamsNames.DOCCLASSEXPIRETION.toString(), docclassExpiretion);
	    translatedParameters.put(AuditParamsNames.DOCCLASSEXPIRETION2.toString(), docclassExpiretion2);
	    translatedParameters.put(AuditParamsNames.DOCCLASSEXPIRETION3.toString(), docclassExpiretion3);
	    translatedParameters.put(AuditParamsNames.DOC_CLASS_DIRECTORY_NAME.toString(), directoryName);
	    // The encoding, compression and indexing flags are localized with the locale read once
	    // above; the other values are copied as raw strings.
	    translatedParameters.put(AuditParamsNames.DOCCLASSENCODING.toString(),
		    translateBooleanValue(docclassEncoding, locale));
	    translatedParameters.put(AuditParamsNames.DOCCLASSCOMPERSSING.toString(),
		    translateBooleanValue(docclassComperssing, locale));
	    translatedParameters.put(AuditParamsNames.CIPHERALGORITHM.toString(), cipherAlgorithm);
	    translatedParameters.put(AuditParamsNames.KEYLENGHT.toString(), keyLenght);
	    translatedParameters.put(AuditParamsNames.LOGICALCONNECTION.toString(), logicalConnection);
	    translatedParameters.put(AuditParamsNames.DOCCLASSINDEXING.toString(),
		    translateBooleanValue(docclassIndexing, locale));
	    translatedParameters.put(AuditParamsNames.ICON.toString(), getCustomName(iconName));
	    translatedParameters.put(AuditParamsNames.ICON_COLOR.toString(), getCustomName(iconColor));
	    return translatedParameters;
	} catch (Exception e) {
	    log.error(e.getMessage(), e);
	    return new LinkedHashMap<String, String>();
	}
    }

    /**
     * A value containing ";" is read as a pair of codes and shown as "first > second". Example:
     * "dayCnt;period" becomes the AUDIT_PARAM_DOCCLASSEXPIRETION message + " > " + the
     * AUDIT_PARAM_DOCCLASSEXPIRETION3 message. The -1 limit keeps trailing empty parts, so
     * "dayCnt;" still counts as a pair and its empty second code falls to the default message.
     * Parts after the second are dropped.
     */
    static String translateExpirationType(String expirationType) {
	if (StringUtils.isNotBlank(expirationType) && expirationType.split(";", -1).length > 1) {
	    String[] expirationTypes = expirationType.split(";", -1);
	    return translateExpirationTypeName(expirationTypes[0]) + " > "
		    + translateExpirationTypeName(expirationTypes[1]);
	}
	// A null value is returned as it is, since the switch throws NullPointerException for a null String.
	if (expirationType == null) {
	    return null;
	}
	// A single code, including "" or whitespace only, goes straight to the switch, and any value
	// other than the three known codes gets the default message.
	return translateExpirationTypeName(expirationType);
    }

    /**
     * Maps one code to message text; the argument must not be null, because a switch on a null
     * String throws NullPointerException.
     */
    static String translateExpirationTypeName(String expirationType) {
	switch (expirationType) {
	case "dayCnt":
	    return MessageHelper.getMessage("AUDIT_PARAM_DOCCLASSEXPIRETION");
	case "endDay":
	    return MessageHelper.getMessage("AUDIT_PARAM_DOCCLASSEXPIRETION2");
	case "period":
	    return MessageHelper.getMessage("AUDIT_PARAM_DOCCLASSEXPIRETION3");
	default:
	    return MessageHelper.getMessage("Brak");
	}
    }
}
