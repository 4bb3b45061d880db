/*
 * Exposes endpoints under /certificates that list, page, export, rename and delete certificates
 * held by the certificate service, and list domains as id and name pairs. Each handler calls the
 * rights assertion before it touches the certificate service. Table sorting, paging and file
 * export are delegated to the helper bean. Rename and delete also leave a failure or success audit
 * in the request attribute "audit".
 */
package com.valdador.pwfl.web.controller.api.certificates;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.certificates.CertificateService;
import com.valdador.pwfl.certificates.exceptions.CertificateBaseException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.Maps;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.controller.api.certificates.dto.CertificateDto;
import com.valdador.pwfl.web.controller.api.certificates.dto.DomainInfoDto;
import com.valdador.pwfl.web.controller.api.certificates.dto.RenameAliasDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.util.JsonMessage;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/certificates")
public class CertificateController {

	private static final Logger log = LoggerFactory.getLogger(CertificateController.class);

	@Autowired
	private CertificateService certificateService;
	@Autowired
	private CertificateControllerHelper helper;
	@Autowired
	private DomainService domainService;
	/**
	 * Each handler passes assertFullAdministrationRights a callback. The read and export handlers
	 * pass an empty one. Rename and delete pass one that stores a failure audit on the request.
	 */
	@Autowired
	private AuthorizationHelper authorizationHelper;


	@RequestMapping(method = RequestMethod.GET, value = "restartRequired")
	@ResponseBody
	public JsonMessage restartRequired() {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});

		JsonMessage msg = new JsonMessage();
		// The service's restart-required flag becomes the data of an otherwise default
		// JsonMessage.
		msg.setData(certificateService.isRestartRequired());
		return msg;
	}

	@RequestMapping(method = RequestMethod.GET, value = "ldap")
	@ResponseBody
	public CountedResult<DomainInfoDto> getLDAPServers() {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});

		List<Domain> domains = domainService.getDomainList();
		// Only the id and name of each domain are kept, and the count is the list size, so an
		// empty domain list gives a count of 0.
		List<DomainInfoDto> domainInfoDtos = domains.stream()
				.map(domain -> new DomainInfoDto(domain.getId(), domain.getDomainName()))
				.collect(Collectors.toList());
		return new CountedResult<>(domainInfoDtos.size(), domainInfoDtos);
	}

	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public CountedResult<CertificateDto> getCertificates() {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});

		Map<String, Certificate> certificates = certificateService.getCertificates();
		// Maps.entryFold adapts the DTO constructor to map entries. The result is always sorted by
		// alias ascending, with no paging.
		List<CertificateDto> certificateDtos =
				certificates.entrySet()
						.stream()
						.map(Maps.entryFold(CertificateDto::new))
						.sorted(Comparator.comparing(CertificateDto::getAlias))
						.collect(Collectors.toList());

		// The map size equals the list length because map() yields exactly one DTO per entry.
		return new CountedResult<>(certificates.size(), certificateDtos);
	}

	@RequestMapping(method = RequestMethod.GET, value = "extended")
	@ResponseBody
	public CountedResult<CertificateDto> getCertificatesExtended(
			@RequestParam(required = false) Integer start,
			@RequestParam(required = false) Integer limit,
			@RequestParam(required = false, defaultValue = "alias") String orderBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});

		// Unlike the plain listing, the sort column and direction come from the request and
		// default to alias and ASC. The helper sorts and pages the result, and start and limit
		// reach it as null when the request omits them.
		return helper.getExtended(certificateService.getCertificates(), start, limit, orderBy, orderDirection);
	}

	@RequestMapping(method = RequestMethod.GET, value = "system")
	@ResponseBody
	public CountedResult<CertificateDto> getSystemCertificates() {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});

		// Same steps as getCertificates, but it reads the service's system certificate set.
		Map<String, Certificate> certificates = certificateService.getSystemCertificates();
		List<CertificateDto> certificateDtos =
				certificates.entrySet()
						.stream()
						.map(Maps.entryFold(CertificateDto::new))
						.sorted(Comparator.comparing(CertificateDto::getAlias))
						.collect(Collectors.toList());

		return new CountedResult<>(certificates.size(), certificateDtos);
	}

	@RequestMapping(method = RequestMethod.GET, value = "system/extended")
	@ResponseBody
	public CountedResult<CertificateDto> getSystemCertificatesExtended(
			@RequestParam(required = false) Integer start,
			@RequestParam(required = false) Integer limit,
			@RequestParam(required = false, defaultValue = "alias") String orderBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});

		return helper.getExtended(certificateService.getSystemCertificates(), start, limit, orderBy, orderDirection);
	}

	@RequestMapping(method = RequestMethod.GET, value = "exportKeyStore")
	@ResponseBody
	public void exportCertificatesKeyStore(HttpServletResponse response) throws IOException {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});

		Map<String, Certificate> certs = certificateService.getCertificates();
		// The headers are set before getOutputStream is written to, because headers added after
		// the response is committed are not sent. The keystore is written with the helper's fixed
		// export password.
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"keystore.jks\"");

		certificateService.exportCertificatesToKeyStore(certs, response.getOutputStream(), helper.EXPORT_KEYSTORE_PASSWORD);
	}

	@RequestMapping(method = RequestMethod.GET, value = "exportCert")
	@ResponseBody
	public void exportCertificate(HttpServletResponse response, @RequestParam String alias) throws IOException {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});

		Certificate cert = certificateService.getCertificate(alias);
		// A null from the service means the alias was not found. sendError answers 404, and the
		// method returns before any content type or body is set.
		if (cert == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Certificate with alias " + alias + " does not exists");
			return;
		}
		response.setContentType("application/octet-stream");
		// The alias becomes the file name, so an alias of web downloads as web.pem.
		response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s.pem\"", alias));

		certificateService.exportCertificateToStream(cert, response.getOutputStream());
	}

	@RequestMapping(method = RequestMethod.GET, value = "system/exportCert")
	@ResponseBody
	public void exportSystemCertificate(HttpServletResponse response, @RequestParam String alias) throws IOException {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});

		// Same flow as exportCertificate, but the lookup goes through getSystemCertificate.
		Certificate cert = certificateService.getSystemCertificate(alias);
		if (cert == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Certificate with alias " + alias + " does not exists");
			return;
		}
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s.pem\"", alias));

		certificateService.exportCertificateToStream(cert, response.getOutputStream());
	}

	@RequestMapping(method = RequestMethod.PUT)
	@ResponseBody
	public JsonMessage renameCertificateAlias(HttpServletRequest request, @RequestBody RenameAliasDto renameDto) {
		// The audit builder is created before the rights check because the check's callback
		// captures it to record a failure. ImmutableMap.of rejects null values, so a body without
		// alias or newAlias throws NullPointerException here, before any check runs.
		AuditBuilder auditBuilder = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_CERTIFICATES_RENAMED)
				.params(ImmutableMap.of(
						"certificate_old_alias", renameDto.getAlias(),
						"certificate_new_alias", renameDto.getNewAlias()));
		authorizationHelper.assertFullAdministrationRights(() -> {
			request.setAttribute("audit", auditBuilder.buildFailure());
		});

		// A CertificateBaseException supplies its own message key for the reply. Any other
		// ServiceException gets the generic rename message. Both paths log, store a failure audit
		// and return success false.
		try {
			certificateService.renameCertificate(renameDto.getAlias(), renameDto.getNewAlias());
		} catch (CertificateBaseException e) {
			log.error(e.getMessage(), e);
			request.setAttribute("audit", auditBuilder.buildFailure());
			return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
		} catch (ServiceException e) {
			log.error(e.getMessage(), e);
			request.setAttribute("audit", auditBuilder.buildFailure());
			return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_zmianie_aliasu_certyfikatu"));
		}

		// The success audit is stored only once renameCertificate has returned normally, and a
		// default JsonMessage is the success reply.
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new JsonMessage();
	}

	@RequestMapping(method = RequestMethod.DELETE)
	@ResponseBody
	public JsonMessage deleteCertificate(HttpServletRequest request, @RequestParam String alias) {
		// Only the removed alias goes into the audit parameters. The builder exists before the
		// check so the failure callback can use it.
		AuditBuilder auditBuilder = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_CERTIFICATES_REMOVED)
				.params(ImmutableMap.of("certificate_old_alias", alias));

		authorizationHelper.assertFullAdministrationRights(() -> {
			request.setAttribute("audit", auditBuilder.buildFailure());
		});

		// The error handling matches rename: a service-specific message key when one is given,
		// otherwise the generic delete message, with a failure audit either way.
		try {
			certificateService.removeCertificate(alias);
		} catch (CertificateBaseException e) {
			log.error(e.getMessage(), e);
			request.setAttribute("audit", auditBuilder.buildFailure());
			return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
		} catch (ServiceException e) {
			log.error(e.getMessage(), e);
			request.setAttribute("audit", auditBuilder.buildFailure());
			return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_usuwaniu_certyfikatu"));
		}

		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new JsonMessage();
	}

	@RequestMapping(method = RequestMethod.GET, value = "exportTable/{extension}")
	public void exportCertificatesTable(
			HttpServletResponse response, @PathVariable String extension,
			@RequestParam(required = false, defaultValue = "alias") String orderBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) throws IOException {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});

		// The whole own-certificate list, sorted as requested, comes from getCertificatesExtended
		// with null start and limit. That call repeats the rights check, and the file title is the
		// localized Certyfikaty_wlasne message.
		helper.exportCertificatesDto(
				response, extension, MessageHelper.getMessage("Certyfikaty_wlasne"),
				getCertificatesExtended(null, null, orderBy, orderDirection));
	}

	@RequestMapping(method = RequestMethod.GET, value = "system/exportTable/{extension}")
	public void exportSystemCertificatesTable(
			HttpServletResponse response, @PathVariable String extension,
			@RequestParam(required = false, defaultValue = "alias") String orderBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) throws IOException {
		authorizationHelper.assertFullAdministrationRights(() -> {
		});

		// Same as the own-certificate export, but over system certificates and titled with the
		// Certyfikaty_systemowe message.
		helper.exportCertificatesDto(
				response, extension, MessageHelper.getMessage("Certyfikaty_systemowe"),
				getSystemCertificatesExtended(null, null, orderBy, orderDirection));
	}

}
