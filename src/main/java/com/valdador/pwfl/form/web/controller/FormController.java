/*
 * Spring MVC controller under /form that saves a task form, accepts a task, previews an acceptance
 * and checks combo boxes, all as JSON responses. Each handler reads the user id from the session
 * through FormUtils and the locale from LocaleContextHolder. It hands the raw request parameter
 * map to FormService, then turns the service's ActivityAcceptance or ComboBoxesValidation into a
 * result object. When FormUtils says a process definition needs a password, accept and
 * acceptPreview first authenticate the user against the domain stored in the session. Save and
 * accept also leave an audit record and a success flag as request attributes.
 */
package com.valdador.pwfl.form.web.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AbstractAuthenticator;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.AuthenticatorFactory;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.form.util.object.ComboBoxesValidation;
import com.valdador.pwfl.form.web.result.AcceptActivityResult;
import com.valdador.pwfl.form.web.result.ComboBoxesValidationResult;
import com.valdador.pwfl.form.web.result.SubmitResult;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.sequential.SequentialMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Formularz
 */
@SuppressWarnings("unused")
@Controller
@RequestMapping("/form")
public class FormController {

	private static final Logger log = LoggerFactory
			.getLogger(FormController.class);
	/**
	 * Shared by every request and used only to read the confirmed-validators JSON. Jackson's
	 * ObjectMapper can be shared across threads for reading once it is configured.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	@Autowired
	private FormService formService;

	@Autowired
	private FormTranslator formTranslator;

	/**
	 * Session attribute key whose value chooses between the default principal and a domain
	 * principal in isUserUnauthorized.
	 */
	private static final String DOMAIN_ID_ATTR_NAME = "domain";
	/**
	 * Passed to String.split, so it is read as a regex; a slash has no special meaning there.
	 */
	private static final String USER_DOMAIN_SPLIT_SIGN = "/";

	/**
	 * 
	 * Metoda odpowiada za zapis formularza.
	 * 
	 * @param request
	 *            - żądanie HTTP
	 * @param processId
	 *            - identyfikator procesu
	 * @param activityId
	 *            - identyfikator zadania
	 * @return wynik zapisu formularza
	 */
	@RequestMapping(value = "/save", method = RequestMethod.POST)
	public @ResponseBody
	SubmitResult save(HttpServletRequest request,
			@RequestParam(value = "processId", required = false) String processId,
			@RequestParam(value = "activityId", required = false) String activityId) {
		// When either id is missing, it returns at once with an error result and sets no audit
		// attributes.
		if (processId == null || activityId == null) {
			// Builds the list of missing names: both missing gives "processId activityId", and
			// only activityId missing gives " activityId" with a leading space.
			String missingParams = (processId == null) ? "processId" : "";
			missingParams += (activityId == null) ? " activityId" : "";
			// The AcceptActivityResult built here is returned as this method's SubmitResult.
			return createServerParamsToLowErrorResult(missingParams);
		}
		SubmitResult result = new SubmitResult();
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		// The service reports only true or false, so the response carries one of two translated
		// messages and no field errors.
		boolean success = formService.save(processId, activityId, userId,
				request.getParameterMap(), locale);
		if (success) {
			result.setMessage(formTranslator.translateMessage(locale,
					"Formularz_zostal_zapisany"));
			result.setSuccess(true);
			// "auditSuccess" is set only on success; on failure the attribute is left unset rather
			// than set to false.
			request.setAttribute("auditSuccess", true);
		} else {
			result.setMessage(formTranslator.translateMessage(locale,
					"Wystapil_blad_podczas_zapisywania_formularza"));
			result.setSuccess(false);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("processId", processId);
		params.put("activityId", activityId);
		// The audit record is built after the save, so its success flag matches the service
		// result.
		request.setAttribute(
				"audit",
				AuditBuilder.getInstance()
						.type(AuditTypes.AUDIT_SAVE_ACTIVITY)
						.success(success).params(params).build());
		return result;
	}

	/**
	 * Akceptuje aktualnie wykonywane zadanie
	 * 
	 * @param request
	 *            - żądanie HTTP
	 * @param session
	 *            - obiekt sesji
	 * @param processId
	 *            - identyfikator procesu
	 * @param activityId
	 *            - identyfikator zadania
	 * @param actionName
	 *            - nazwa przycisku
	 * @param viewId
	 *            - identyfikator widoku
	 * @param sequentialMode
	 *            - tryb sekwencyjny
	 * @param password
	 *            - hasło
	 * @param skipConfirmations
	 *            - wartość logiczna, czy przeskoczyć potwierdzenie
	 * @param redirect
	 *            - identyfikator przekierowania
	 * @param processDefId
	 *            - identyfikator definicji procesu
	 * @param confirmedValidatorsJson
	 *            - json
	 * @return wynik akceptacji
	 */
	@RequestMapping(value = "/accept", method = RequestMethod.POST)
	public @ResponseBody
	AcceptActivityResult accept(
			HttpServletRequest request,
			HttpSession session,
			@RequestParam(value = "processId", required = false) String processId,
			@RequestParam(value = "activityId", required = false) String activityId,
			@RequestParam(value = "actionName", required = false) String actionName,
			@RequestParam(value = "#viewId", required = false) Long viewId,
			@RequestParam(value = "#sequentialMode", required = false, defaultValue = "default") String sequentialMode,
			@RequestParam(value = "password", required = false) String password,
			@RequestParam(value = "#skipConfirmations", required = false) boolean skipConfirmations,
			@RequestParam(value = "#redirect", required = false) String redirect,
			@RequestParam(value = "#processDefId", required = false) String processDefId,
			@RequestParam(value = "#confirmedValidators", required = false) String confirmedValidatorsJson) {
		// Instance ids are required here; the preview endpoint checks definition ids instead.
		if (processId == null || activityId == null) {
			String missingParams = (processId == null) ? "processId" : "";
			missingParams += (activityId == null) ? " activityId" : "";
			return createServerParamsToLowErrorResult(missingParams);
		}
		String userId = FormUtils.getUserIdFromSession(request);
		Locale locale = LocaleContextHolder.getLocale();
		// Runs before any parsing or service call. A failed password check returns at once, with
		// resetPassword set to true and a single translated message.
		if (shouldBuildValidationExceptionResult(processDefId, userId,
				password, request.getSession(false))) {
			return buildValidationExceptionResult(
					buildAuthorizationFailedMessage(locale), true);
		}
		ActivityAcceptance activityAcceptance = new ActivityAcceptance();
		try {
			Set<String> confirmedValidators;
			// A blank or absent value gives an empty set. Otherwise the value must be a JSON array
			// of strings, and duplicates collapse, so ["a","a"] gives a set of one.
			if (StringUtils.isBlank(confirmedValidatorsJson)) {
				confirmedValidators = Sets.newHashSet();
			} else {
				confirmedValidators = mapper.readValue(confirmedValidatorsJson,
						new TypeReference<Set<String>>() {
						});
			}
			// The service fills activityAcceptance rather than returning a value. The mode is
			// upper-cased before the enum lookup, so the default "default" becomes DEFAULT. A name
			// with no matching constant throws IllegalArgumentException, which the catch below
			// handles like any other failure.
			formService
					.accept(activityAcceptance, processId, activityId,
							actionName, userId, "", request.getParameterMap(),
							skipConfirmations, locale, redirect,
							confirmedValidators, session.getId(),
							SequentialMode.valueOf(sequentialMode
									.toUpperCase()), viewId);
		} catch (Exception e) {
			// Any exception from JSON parsing, the enum lookup or the service lands here. It marks
			// both audit and overall success false but adds no message, so the client gets
			// whatever messages the service had already added before failing.
			activityAcceptance.setAuditSuccess(false);
			activityAcceptance.setSuccess(false);
			log.error(e.getMessage(), e);
		}
		AcceptActivityResult result = finalizeActivityAcceptance(activityAcceptance);
		// "auditSuccess" comes from the acceptance object, while the audit record below uses
		// result.isSuccess(); the two flags are set separately and can differ.
		request.setAttribute("auditSuccess",
				activityAcceptance.getAuditSuccess());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("processId", processId);
		params.put("activityId", activityId);
		params.put("actionName", actionName);
		request.setAttribute(
				"audit",
				AuditBuilder.getInstance()
						.type(AuditTypes.AUDIT_ACCEPT_ACTIVITY)
						.success(result.isSuccess()).params(params).build());
		return result;
	}

	/**
	 * Pobiera podgląd akceptacji zadania
	 * 
	 * @param request
	 *            - żądanie HTTP
	 * @param processId
	 *            - identyfikator procesu
	 * @param activityId
	 *            - identyfikator zadania
	 * @param actionName
	 *            - nazwa przycisku
	 * @param password
	 *            - hasło
	 * @param skipConfirmations
	 *            - wartość logiczna, czy przeskoczyć potwierdzenie
	 * @param contextMap
	 *            - dane kontekstu
	 * @param xpdl
	 *            - xpdl procesu
	 * @param processDefId
	 *            - identyfikator definicji procesu
	 * @param activityDefId
	 *            - identyfikator definicji zadania
	 * @param confirmedValidatorsJson
	 *            - json
	 * @return wynik akceptacji zadania
	 * @throws Exception
	 *             wyjątek
	 */
	@RequestMapping(value = "/acceptPreview", method = RequestMethod.POST)
	public @ResponseBody
	AcceptActivityResult acceptPreview(
			HttpServletRequest request,
			@RequestParam(value = "processId", required = false) String processId,
			@RequestParam(value = "activityId", required = false) String activityId,
			@RequestParam(value = "actionName", required = false) String actionName,
			@RequestParam(value = "password", required = false) String password,
			@RequestParam(value = "#skipConfirmations", required = false) boolean skipConfirmations,
			@RequestParam(value = "#contextMap", required = false) String contextMap,
			@RequestParam(value = "#xpdl", required = false) String xpdl,
			@RequestParam(value = "#processDefId", required = false) String processDefId,
			@RequestParam(value = "#activityDefId", required = false) String activityDefId,
			@RequestParam(value = "#confirmedValidators", required = false) String confirmedValidatorsJson)
			throws Exception {
		// The preview works from definition ids, so those two are the ones it requires.
		if (processDefId == null || activityDefId == null) {
			String missingParams = (processDefId == null) ? "processDefId" : "";
			missingParams += (activityDefId == null) ? " activityDefId" : "";
			return createServerParamsToLowErrorResult(missingParams);
		}
		String userId = FormUtils.getUserIdFromSession(request);
		Locale locale = LocaleContextHolder.getLocale();
		if (shouldBuildValidationExceptionResult(processDefId, userId,
				password, request.getSession(false))) {
			return buildValidationExceptionResult(
					buildAuthorizationFailedMessage(locale), true);
		}
		ActivityAcceptance activityAcceptance = new ActivityAcceptance();
		Set<String> confirmedValidators;
		if (StringUtils.isBlank(confirmedValidatorsJson)) {
			confirmedValidators = Sets.newHashSet();
		} else {
			// Unlike accept, this parsing sits outside the try block, so malformed JSON propagates
			// out of the method as an exception instead of becoming a failed result.
			confirmedValidators = mapper.readValue(confirmedValidatorsJson,
					new TypeReference<Set<String>>() {
					});
		}
		try {
			formService.acceptPreview(activityAcceptance, contextMap, xpdl,
					processDefId, activityDefId, actionName, userId, "",
					request.getParameterMap(), skipConfirmations, locale,
					confirmedValidators);
		} catch (Exception ex) {
			activityAcceptance.setAuditSuccess(false);
			activityAcceptance.setSuccess(false);
			// On failure the generic translated error is appended to the messages the service
			// already collected, then the exception is logged.
			activityAcceptance.addMessage(formTranslator.translateMessage(
					locale, "Wystapil_blad_podczas_akceptacji_zadania"));
			log.error(ex.getMessage(), ex);
		}
		return finalizeActivityAcceptance(activityAcceptance);
	}

	/**
	 * The && short-circuits, so authentication runs only when the process definition requires a
	 * password.
	 */
	private boolean shouldBuildValidationExceptionResult(String processDefId,
			String userId, String password, HttpSession session) {
		return FormUtils.shouldAcceptTaskWithPassword(processDefId)
				&& isUserUnauthorized(userId, password, session);
	}

	/**
	 * Builds a failed result with exactly one message; the errors and error cells stay unset.
	 */
	private AcceptActivityResult buildValidationExceptionResult(String message,
			boolean resetPassword) {
		AcceptActivityResult result = new AcceptActivityResult();
		result.setSuccess(false);
		result.setResetPassword(resetPassword);
		result.setMessages(buildValidationExceptionMessages(message));
		return result;
	}

	private List<String> buildValidationExceptionMessages(String message) {
		List<String> messages = new ArrayList<String>();
		messages.add(message);
		return messages;
	}

	/**
	 * Returns true when authentication fails, which is the inverse of the authenticator's result.
	 */
	private boolean isUserUnauthorized(String login, String password,
			HttpSession session) {
		// A missing domain attribute becomes an empty string, so the comparison below never sees
		// null. The empty string and the exact value "plusworkflow" build a principal without a
		// domain, as at login. Every other value goes to buildDomainPrincipal.
		String domainId = StringUtils.defaultString((String) session
				.getAttribute(DOMAIN_ID_ATTR_NAME));
		WorkflowPrincipal principal;
		// compareTo(...) == 0 is an exact, case-sensitive match, so a differently cased value goes
		// to the domain branch.
		if (domainId.isEmpty() || domainId.compareTo("plusworkflow") == 0) {
			principal = buildDefaultDomainPrincipal(login, password);
		} else {
			principal = buildDomainPrincipal(domainId, login, password);
		}
		// The factory picks the authenticator from the principal and the session.
		Authenticator authenticator = AuthenticatorFactory.getAuthenticator(
				principal, session);
		AbstractAuthenticator.InternalAuthenticationResult authenticationResult = authenticator
				.authenticate();

		if (authenticationResult.authenticated()) {
			// On success the authentication result is registered in the session before the method
			// reports the user as authorized.
			authenticationResult.registrateInSession();
			return false;
		} else {
			return true;
		}
	}

	private WorkflowPrincipal buildDefaultDomainPrincipal(String login,
			String password) {
		return new WorkflowPrincipal(login, password);
	}

	private WorkflowPrincipal buildDomainPrincipal(String domainId,
			String login, String password) {
		// The service is fetched from SpringContext on each call instead of being autowired.
		DomainService domainService = SpringContext
				.getBean(DomainService.class);
		// The domain id from the session must parse as a Long. A non-numeric value throws
		// NumberFormatException.
		Domain domain = domainService.getDomain(new Long(domainId));
		// The password check uses the bare login plus the numeric domain id and the domain's name.
		String loginWithoutDomain = getLoginWithoutDomain(login);
		return new WorkflowPrincipal(loginWithoutDomain, password, domainId,
				domain.getDomainName());
	}

	/**
	 * Splits at most once on the first slash: "dom/user" gives "user", "a/b/c" gives "b/c", "user"
	 * is returned unchanged, and "dom/" gives an empty string because a limit of 2 keeps the
	 * trailing empty part.
	 */
	private String getLoginWithoutDomain(String login) {
		String[] splittedLogin = login.split(USER_DOMAIN_SPLIT_SIGN, 2);
		if (splittedLogin.length == 2) {
			return splittedLogin[1];
		}
		return login;
	}

	private String buildAuthorizationFailedMessage(Locale locale) {
		// Appends a period to the translated text.
		return formTranslator.translateMessage(locale,
				"Autoryzacja_zakonczona_niepomyslnie") + ".";
	}

	/**
	 * A successful result carries only confirmations and the forward URL. A failed one carries
	 * errors, messages, callback validators and error cells, so the two branches fill disjoint
	 * fields.
	 */
	private AcceptActivityResult finalizeActivityAcceptance(
			ActivityAcceptance activityAcceptance) {
		AcceptActivityResult result = new AcceptActivityResult();
		if (activityAcceptance.isSuccess()) {
			result.setConfirmations(activityAcceptance.getConfirmations());
			result.setForwardUrl(activityAcceptance.getForwardUrl());
			result.setSuccess(true);
			return result;
		} else {
			result.setSuccess(false);
			result.setErrors(activityAcceptance.getErrors());
			result.setMessages(activityAcceptance.getMessages());
			result.setCallbackValidators(activityAcceptance
					.getCallbackValidators());
			result.setErrorCells(activityAcceptance.getErrorCells());
			return result;
		}
	}

	/**
	 * Example with only activityId missing: the message is the translated "Brak_parametrow", then
	 * ": activityId. ", then the translated "Parametry_serwera_zbyt_niskie". The log line says the
	 * server limits maxPostSize and maxHttpHeader are probably too low.
	 */
	private AcceptActivityResult createServerParamsToLowErrorResult(
			String missingParams) {
		Locale locale = LocaleContextHolder.getLocale();
		ActivityAcceptance activityAcceptance = new ActivityAcceptance();
		activityAcceptance.setSuccess(false);
		String msg = formTranslator.translateMessage(locale,
				"Brak_parametrow")
				+ ":"
				+ missingParams
				+ ". "
				+ formTranslator.translateMessage(locale,
						"Parametry_serwera_zbyt_niskie");
		// Replaces the message list with a fixed-size list of one message.
		activityAcceptance.setMessages(Arrays.asList(msg));
		// The log text is fixed Polish and is not translated to the request locale.
		log.error("Brak parametrów: "
				+ missingParams
				+ ". Prawdopodobnie parametry serwera maxPostSize i maxHttpHeader mają zbyt niskie wartości");
		return finalizeActivityAcceptance(activityAcceptance);
	}

	/**
	 * Sprawdza, czy combo boxy zostały poprawnie wypełnione
	 * 
	 * @param request
	 *            - żądanie HTTP
	 * @param processId
	 *            - identyfikator procesu
	 * @param activityId
	 *            - identyfikator zadania
	 * @param checkForm
	 *            - wartość logiczna, czy sprawdzić formularz
	 * @return wynik walidacji
	 */
	@RequestMapping(value = "/validateComboBoxes", method = RequestMethod.POST)
	public @ResponseBody
	ComboBoxesValidationResult validateComboBoxes(
			HttpServletRequest request,
			@RequestParam("processId") String processId,
			@RequestParam("activityId") String activityId,
			@RequestParam(value = "checkForm", required = false) boolean checkForm) {
		// processId and activityId are required request parameters here, so Spring rejects a
		// request that lacks them before this method runs.
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		ComboBoxesValidation comboBoxesValidation = formService
				.validateComboBoxes(processId, activityId, userId,
						request.getParameterMap(), checkForm, locale);
		return finalizeComboBoxesValidation(comboBoxesValidation);
	}

	/**
	 * Only a failed validation copies errors, messages and error cells; a successful result
	 * carries just the flag.
	 */
	private ComboBoxesValidationResult finalizeComboBoxesValidation(
			ComboBoxesValidation comboBoxesValidation) {
		ComboBoxesValidationResult result = new ComboBoxesValidationResult();
		if (comboBoxesValidation.isSuccess()) {
			result.setSuccess(true);
		} else {
			result.setSuccess(false);
			result.setErrors(comboBoxesValidation.getErrors());
			result.setMessages(comboBoxesValidation.getMessages());
			result.setErrorCells(comboBoxesValidation.getErrorCells());
		}
		return result;
	}

}
