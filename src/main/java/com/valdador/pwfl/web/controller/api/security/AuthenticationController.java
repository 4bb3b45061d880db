/*
 * Exposes HTTP endpoints under /authentication for logging in and out of a server-side session and
 * for listing the domains a user can log in to. Both login endpoints pass the credentials and the
 * current session to UserAuthorization. When that succeeds, they optionally store the requested
 * language through the locale resolver. The JSON login builds an audit record and stores it as the
 * "audit" request attribute in a finally block, so accepted and rejected credentials both leave a
 * record for later request handling. The redirect variant answers with 303 only for a relative
 * target or one on this server's own host.
 */
package com.valdador.pwfl.web.controller.api.security;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.web.dto.authentication.DomainDto;
import com.valdador.pwfl.web.exception.TranslatedException;
import com.valdador.pwfl.web.security.UserAuthorization;
import com.valdador.pwfl.web.security.exception.UserAuthorizationException;
import com.valdador.pwfl.web.support.UserLocaleResolver;
import com.valdador.pwfl.web.util.JsonMessage;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/authentication")
public class AuthenticationController {
	
	
	private static final Logger log = LoggerFactory.getLogger(AuthenticationController.class);
	
	@Autowired
	private DomainService domainService;
	@Autowired
	private UserAuthorization userAuthorization;
	@Autowired
	private UserLocaleResolver resolver;
	
	
	@RequestMapping("logout")
	@ResponseBody
	public JsonMessage logout(HttpServletRequest request) {
		// getSession(false) avoids creating a fresh session only to destroy it; a null result
		// means there is nothing to invalidate.
		HttpSession session = request.getSession(false);
		 /* destroy logged user session */
		if (session != null) {
			session.invalidate();
		}
		
		return new JsonMessage();
	}
	
	@RequestMapping(value = "domains", method = RequestMethod.GET)
	@ResponseBody
	public List<DomainDto> getDomainList() {
		List<Domain> domains = domainService.getDomainList();
		
		// The fixed default entry always comes first, ahead of the service's domains, so an empty
		// domain list from the service still yields a one-element response.
		DomainDto defaultDomain = new DomainDto("PlusWorkflow");
		List<DomainDto> domainsDto = new ArrayList<>();
		domainsDto.add(defaultDomain);
		
		for(Domain domain : domains) {
			domainsDto.add(new DomainDto(domain));
		}
		
		return domainsDto;
	}
	
	@RequestMapping(value = "login", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String login(@RequestParam String userName,
						@RequestParam String password,
						@RequestParam(required = false) Long domainId,
						@RequestParam(required = false) String language,
						DeviceInfo deviceInfo,
						HttpServletRequest request, 
						HttpServletResponse response) {
		
		// Audit parameters are gathered before authorization so they are available in the finally
		// block whatever the outcome; the password is never put into this map.
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("username", userName);
		if (domainId != null) {
			parameters.put("domainId", domainId.toString());
		}
		parameters.putAll(collectDeviceInfoParams(deviceInfo));
		// The record starts as successful and is switched to failure only in the two catch blocks
		// below.
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_LOG_IN_API).success(true);
		
		try {
			// On success the user id is the response body; on failure the body is the translated
			// message and the status is 403.
			String userId = userAuthorization.authorizeUser(userName, password, domainId, request.getSession(), true);
			setLocale(request, language);
			return userId;
		} catch (TranslatedException e) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			String msg = e.getMessageTranslated();
			log.warn(msg);
			auditBuilder = auditBuilder.success(false);
			return msg;
		} catch (UserAuthorizationException e) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			String msg = e.getLocalizedMessage();
			log.warn(msg);
			auditBuilder = auditBuilder.success(false);
			return msg;
		} finally {
			// Runs after either return value has been computed, so the audit attribute is set on
			// the success path and on both failure paths.
			request.setAttribute("audit", auditBuilder.params(parameters).build());
		}
	}

	/**
	 * Fills the eight device keys and then drops blank values. A null deviceInfo gives an empty
	 * map, and a device with only deviceId set gives {deviceId=...}. Filtering with isNotBlank
	 * also removes null values before Collectors.toMap, which rejects them.
	 */
	private Map<String, String> collectDeviceInfoParams(DeviceInfo deviceInfo) {
		Map<String, String> params = new HashMap<>();
		if (deviceInfo != null) {
			params.put("operatingSystem", deviceInfo.getOperatingSystem());
			params.put("deviceModel", deviceInfo.getModel());
			params.put("operatingSystemVersion", deviceInfo.getOperatingSystemVersion());
			params.put("deviceManufacturer", deviceInfo.getManufacturer());
			params.put("deviceFingerprint", deviceInfo.getFingerprint());
			params.put("deviceId", deviceInfo.getDeviceId());
			params.put("internalSystemVersion", deviceInfo.getInternalSystemVersion());
			params.put("appVersion", deviceInfo.getAppVersion());
		}
		return params.entrySet().stream()
			.filter(entry -> StringUtils.isNotBlank(entry.getValue()))
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * A blank or null language leaves the current locale unchanged. Otherwise a value such as "en"
	 * becomes new Locale("en") and is stored by the resolver; the response argument is passed as
	 * null.
	 */
	private void setLocale(HttpServletRequest request, String language) {
		if (StringUtils.isBlank(language)) {
			return;
		}
		resolver.setLocale(request, null, new Locale(language));
	}
	
	@RequestMapping("login/redirect")
	public ResponseEntity<?> rewriteCookie(@RequestParam String userName,
										   @RequestParam String password,
										   @RequestParam(required = false) Long domainId,
										   @RequestParam(required = false) String language,
										   @RequestParam(value = "redirect") String redirectUrl,
										   HttpServletRequest request, 
										   HttpServletResponse response) throws URISyntaxException {
		try {
			userAuthorization.authorizeUser(userName, password, domainId, request.getSession(), true);
			setLocale(request, language);
		} catch (TranslatedException e) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			String msg = e.getMessageTranslated();
			log.warn(msg);
		} catch (UserAuthorizationException e) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			String msg = e.getLocalizedMessage();
			log.warn(msg);
		}
		
		// A malformed redirect value makes the URI constructor throw URISyntaxException, which
		// this method propagates.
		URI redirectUri = new URI(redirectUrl);
		if ((redirectUri.isAbsolute() || redirectUri.getRawAuthority() != null)
				&& !request.getServerName().equalsIgnoreCase(redirectUri.getHost())) {
			return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
		}
		HttpHeaders headers = new HttpHeaders();
		// 303 See Other tells the client to fetch the target with GET.
		headers.setLocation(redirectUri);
		return new ResponseEntity<>(headers, HttpStatus.SEE_OTHER);
	}
}
