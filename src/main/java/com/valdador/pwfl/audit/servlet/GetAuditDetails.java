/*
 * Serves the details of one audit record as JSON, chosen by the "auditId" request parameter.
 * doPost loads the audit and builds a "mainInfo" object from its general fields. It then fills
 * "detailsInfo" in one of two ways. For a type that AuditTypes accepts, AuditDetails decomposes
 * the parameters and MessageHelper labels them in the LocaleContextHolder locale. For any other
 * type, the raw parameter string is split here and labelled through server-scope translators.
 * Every request gets a reply with a "success" flag, which is true only when both parts were built.
 */
package com.valdador.pwfl.audit.servlet;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.AuditParam;
import com.valdador.pwfl.audit.detail.AuditDetails;
import com.valdador.pwfl.audit.util.AuditServiceFactory;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.TranslationSupport;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.Translators;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

@SuppressWarnings("deprecation")
public class GetAuditDetails extends HttpServlet {
	private static final Logger log = LoggerFactory.getLogger(GetAuditDetails.class);

	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * GET requests are handled exactly like POST.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)	throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* GetAuditDetails Servlet ****************************");

		// Set to true only as the try block's last step, so any earlier exception leaves it false.
		boolean success = false;
		JSONObject jsonAuditDetails = new JSONObject();
		PrintWriter printWriter = null;

		try {

			Audit audit = getAudit(request);

			JSONObject jsonMainInfo = createMainInfo(audit);

			if(isDefinedAudit(audit)) {
				jsonAuditDetails.put("detailsInfo", getDefinedAudit(audit));
			} else {
				List<Translator> translators = Translators.getAll(TranslatorScope.SERVER);
				jsonAuditDetails.put("detailsInfo", getNotDefinedAudit(audit, translators));
				// Replaces the MessageHelper label set in createMainInfo with one from the
				// server-scope translators, which are also used to label the parameters.
				jsonMainInfo.put("auditType", TranslationSupport.getMessage(audit.getAuditType(), translators));
			}

			jsonAuditDetails.put("mainInfo", jsonMainInfo);
			success = true;

		} catch (Exception e) {
			// The exception is logged and not rethrown; the finally block still writes an answer
			// with success false and whatever auditDetails held so far.
			log.error(e.getMessage(), e);
		} finally {
			// Runs on success and on failure, so the client always gets a JSON body unless writing
			// it fails too.
			try {
				JSONObject jsonAnswer = new JSONObject();
				jsonAnswer.put("success", success);
				jsonAnswer.put("auditDetails", jsonAuditDetails);

				response.setContentType("application/json;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.print(jsonAnswer);

			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			if (printWriter != null)
				printWriter.close();
		}
	}

	private Audit getAudit(HttpServletRequest request) {
		// A missing or non-numeric auditId makes Long.valueOf throw NumberFormatException, which
		// ends in doPost's catch.
		long auditId = Long.valueOf(request.getParameter("auditId"));
		return AuditServiceFactory.getAuditService().getAudit(auditId);
	}

	private JSONObject createMainInfo(Audit audit) throws JSONException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Locale locale = LocaleContextHolder.getLocale();

		JSONObject jsonMainInfo = new JSONObject();
		jsonMainInfo.put("userName", AuditTools.getUserRealName(audit.getUserId()));
		jsonMainInfo.put("auditType", MessageHelper.getOptionalMessage(audit.getAuditType(), locale));
		jsonMainInfo.put("ipAddress", audit.getIpAddress());
		jsonMainInfo.put("threadId", audit.getThreadId());
		// Start and stop values are passed to Date(long) as epoch milliseconds and formatted in
		// the JVM's default time zone.
		jsonMainInfo.put("auditStarted", dateFormat.format(new Date(audit.getAuditStarted())));
		jsonMainInfo.put("auditStopped", dateFormat.format(new Date(audit.getAuditStopped())));
		jsonMainInfo.put("auditDuration", AuditTools.getDurationValue(audit.getAuditDuration()));
		jsonMainInfo.put("auditSuccess", audit.isAuditSuccess());
		return jsonMainInfo;
	}

	/**
	 * Any exception from AuditTypes.valueOf, such as for a name it doesn't accept, counts the type
	 * as not defined and sends the request down the manual-split path.
	 */
	private boolean isDefinedAudit(Audit audit) {
		try {
			AuditTypes.valueOf(audit.getAuditType());
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private JSONArray getDefinedAudit(Audit audit) throws JSONException {
		Locale locale = LocaleContextHolder.getLocale();
		JSONArray jsonDetailsInfo = new JSONArray();

		AuditDetails auditDetails = new AuditDetails(AuditTypes.valueOf(audit.getAuditType()));
		List<AuditParam> auditParams = auditDetails.decompose(audit.getAuditParams());

		for (AuditParam auditParam : auditParams) {
			String paramTranslation = MessageHelper.getOptionalMessage(auditParam.getParamName(), locale);

			// A result equal to the key is taken as "no message". That parameter is dropped from
			// the details instead of being shown under its raw name.
			if(paramTranslation.equals(auditParam.getParamName())) {
				log.debug("No translation for key {}", auditParam.getParamName());
				continue;
			}

			JSONObject jsonAuditParam = new JSONObject();
			jsonAuditParam.put("paramName", paramTranslation);
			jsonAuditParam.put("paramValue", auditParam.getParamValue());
			jsonDetailsInfo.put(jsonAuditParam);
		}

		return jsonDetailsInfo;
	}

	private JSONArray getNotDefinedAudit(Audit audit, List<Translator> translators) throws JSONException {
		JSONArray jsonDetailsInfo = new JSONArray();

		// Expects "key=value" segments joined by "@AUDIT_PARAM@". A segment with no "=" gives the
		// value "".
		String[] splittedParams = audit.getAuditParams().split("@AUDIT_PARAM@");

		for (String param : splittedParams) {

			// A limit of -1 keeps trailing empty pieces, so "key=" yields value "". Only the
			// second piece is used, so "a=b=c" yields key "a" and value "b". Example:
			// "user=bob@AUDIT_PARAM@flag" becomes [{user, bob}, {flag, ""}].
			String[] splittedParam = param.split("=", -1);
			String key = splittedParam[0];
			String value = splittedParam.length > 1 ? splittedParam[1] : "";

			JSONObject jsonAuditParam = new JSONObject();
			jsonAuditParam.put("paramName", getParamTranslation(key, translators));
			jsonAuditParam.put("paramValue", value);
			jsonDetailsInfo.put(jsonAuditParam);
		}

		return jsonDetailsInfo;
	}

	/**
	 * The key is looked up as given first. If the result equals the key, "AUDIT_PARAM_" plus the
	 * upper-cased key is tried, with the raw key as the fallback. For example, "userName" falls
	 * back to "AUDIT_PARAM_USERNAME" and then to "userName".
	 */
	private String getParamTranslation(String paramName, List<Translator> translators) {

		String paramTranslation = TranslationSupport.getMessage(paramName, translators);

		if(paramTranslation.equals(paramName)) {
			String prefixedParam = "AUDIT_PARAM_" + paramName.toUpperCase();
			paramTranslation = TranslationSupport.getMessageOrDefault(prefixedParam, paramName, translators);
		}

		return paramTranslation;
	}

}
