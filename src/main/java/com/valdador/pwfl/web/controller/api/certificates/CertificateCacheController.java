/*
 * Stages certificates gathered from a remote server (an LDAP domain, the default SMTP
 * configuration or any host and port), from an uploaded keystore or from uploaded certificate
 * files, so an administrator can review them before importing. Each fetch endpoint builds a fresh
 * alias-to-certificate map through addUniquelyToMap, which drops certificates already stored or
 * already staged and makes every alias unique. The map is put in an in-memory cache under a random
 * UUID that is returned to the client. Later calls to list, page, export, rename, delete or import
 * pass that UUID, and tryGetMap resolves it or throws once the entry has expired. Every endpoint
 * checks full administration rights, the LDAP and email ones through fetchFromServer after their
 * own lookup.
 */
package com.valdador.pwfl.web.controller.api.certificates;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.certificates.CertificateService;
import com.valdador.pwfl.certificates.exceptions.CertificateBaseException;
import com.valdador.pwfl.certificates.exceptions.CertificateSourceException;
import com.valdador.pwfl.certificates.exceptions.alias.AliasPresenceException;
import com.valdador.pwfl.certificates.exceptions.alias.NoSuchAliasException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.Maps;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.controller.api.certificates.dto.CertificateDto;
import com.valdador.pwfl.web.controller.api.certificates.dto.CheckLDAPCertificatesDto;
import com.valdador.pwfl.web.controller.api.certificates.dto.CheckServerCertificatesDto;
import com.valdador.pwfl.web.controller.api.certificates.dto.ImportCertificateDto;
import com.valdador.pwfl.web.controller.api.certificates.dto.RenameAliasDto;
import com.valdador.pwfl.web.controller.api.certificates.fetchers.CertificateFetcher;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.util.JsonMessage;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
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
import org.springframework.web.multipart.MultipartFile;

/**
 * Staged sets live only in this instance's in-memory cache, so they vanish on restart and are
 * reachable only through the UUID this instance handed out.
 */
@Controller
@RequestMapping("/certificates/cache")
public class CertificateCacheController {

    private static final Logger log = LoggerFactory.getLogger(CertificateCacheController.class);

    @Autowired
    private EmailConfigurationService emailConfigurationService;
    @Autowired
    private CertificateService certificateService;
    @Autowired
    private CertificateControllerHelper helper;
    @Autowired
    private DomainService domainService;
    @Autowired
    private AuthorizationHelper authorizationHelper;

    /**
     * Maps a handle to a mutable alias-to-certificate map; rename and delete change the stored map
     * in place rather than putting it back, relying on getIfPresent returning the stored
     * reference.
     */
    private Cache<UUID, Map<String, Certificate>> cache;

    public CertificateCacheController() {
        // Expiry counts from the last access, so each getIfPresent restarts the 30-minute window;
        // there is no size bound, so every fetch adds an entry until it expires.
        cache = CacheBuilder.newBuilder().expireAfterAccess(30, TimeUnit.MINUTES).build();
    }

    @RequestMapping(method = RequestMethod.POST, value = "import")
    public @ResponseBody JsonMessage importCerts(HttpServletRequest request, @RequestBody ImportCertificateDto importDto) {
        // Built before the rights check so that the check's callback already has a builder to
        // produce a failure audit from.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_CERTIFICATES_ADDED);
        // The callback stores a failure audit on the request; the other endpoints pass an empty
        // callback and record no audit.
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            Map<String, Certificate> certs = tryGetMap(importDto.getUuid());
            // Aliases are joined into the audit parameters before the import, so a failed import
            // still logs which aliases were attempted, e.g. "ca, ca(1)".
            auditBuilder.params(ImmutableMap.of("certificate_new_aliases", certs.keySet().stream().collect(Collectors.joining(", "))));
            // The cache entry is left in place after the import, so the same UUID stays readable
            // until it expires.
            certificateService.importCertificates(certs, false);
        } catch (CertificateBaseException e) {
            log.error(e.getMessage(), e);
            request.setAttribute("audit", auditBuilder.buildFailure());
            return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
        } catch (ServiceException e) {
            log.error(e.getMessage(), e);
            request.setAttribute("audit", auditBuilder.buildFailure());
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_dodawaniu_certyfikatow"));
        }

        // Reached only when neither catch branch returned, so the success audit never overwrites a
        // failure audit.
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new JsonMessage();
    }

    @RequestMapping(method = RequestMethod.POST, value = "fetchFromLDAP")
    public @ResponseBody JsonMessage fetchFromLDAP(@RequestBody CheckLDAPCertificatesDto ldapDto) throws IOException {
        // The domain is looked up before any rights check, which happens only inside
        // fetchFromServer.
        Domain domain = domainService.getDomain(ldapDto.getTargetId());
        if (domain == null) {
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_pobieraniu_serwera_LDAP"));
        }

        // Reuses fetchFromServer so that the LDAP path shares its rights check, aliasing,
        // deduplication and caching.
        CheckServerCertificatesDto checkDto = new CheckServerCertificatesDto(domain.getDomainServerAdres(),
                domain.getDomainServerPort(), CertificateProtocol.LDAP);

        return fetchFromServer(checkDto);
    }

    @RequestMapping(method = RequestMethod.POST, value = "fetchFromEmail")
    public @ResponseBody JsonMessage fetchFromEmail() throws IOException {
        EmailConfiguration emailConfiguration = emailConfigurationService.getDefaultConfiguration();
        // Uses the default email configuration's SMTP host and port, so only that one server can
        // be fetched this way.
        CheckServerCertificatesDto checkDto = new CheckServerCertificatesDto(emailConfiguration.getSmtpMailServer(),
                emailConfiguration.getSmtpPortNumber(), CertificateProtocol.SMTP);

        return fetchFromServer(checkDto);
    }

    @RequestMapping(method = RequestMethod.POST, value = "fetchFromServer")
    public @ResponseBody JsonMessage fetchFromServer(@RequestBody CheckServerCertificatesDto requestBody) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> { });
        Map<String, Certificate> certs = new HashMap<>(2);
        String host = requestBody.getHost();
        int port = requestBody.getPort();
        log.info("Fetching certificates from server {}:{}", host, port);
        // The protocol from the request decides which fetcher implementation talks to the host.
        CertificateFetcher certFetcher = requestBody.getProtocol().createFetcher(host, port);

        try {
            // 3000 is passed to the fetcher as its limit for the attempt.
            Certificate[] serverCerts = certFetcher.tryFetch(3000);
            Map<String, Certificate> internalCerts = certificateService.getCertificates();
            // The first certificate takes the bare host as alias, later ones host-index; a
            // three-certificate chain from ldap.local gives ldap.local, ldap.local-1 and
            // ldap.local-2 before trimming and deduplication.
            if (serverCerts.length > 0) {
                addUniquelyToMap(host, serverCerts[0], certs, internalCerts);
                for (int i = 1; i < serverCerts.length; i++) {
                    addUniquelyToMap(host + '-' + i, serverCerts[i], certs, internalCerts);
                }
            }
        } catch (CertificateBaseException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
        } catch (ServiceException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_dodawaniu_certyfikatow"));
        }

        // A handle is issued even when the map is empty, e.g. when every fetched certificate was
        // already known, so the client then lists an empty set.
        UUID uuid = UUID.randomUUID();
        cache.put(uuid, certs);
        JsonMessage message = new JsonMessage();
        message.setData(ImmutableMap.of("uuid", uuid));

        return message;
    }

    @RequestMapping(method = RequestMethod.POST, value = "fetchFromKeyStore")
    public @ResponseBody JsonMessage fetchFromKeyStore(@RequestParam String password, @RequestParam MultipartFile file) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> { });
        log.info("Fetching certificates from uploaded KeyStore file");

        try (InputStream fileStream = file.getInputStream()) {
            // The keystore's own aliases pass through filterUniquely, which drops known
            // certificates and may rename clashing aliases.
            Map<String, Certificate> certs = filterUniquely(certificateService.readCertificatesFromKeyStore(fileStream, password.toCharArray()));

            UUID uuid = UUID.randomUUID();
            cache.put(uuid, certs);
            JsonMessage message = new JsonMessage();
            message.setData(ImmutableMap.of("uuid", uuid));

            return message;
        } catch (CertificateBaseException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
        } catch (ServiceException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_dodawaniu_certyfikatow"));
        }
    }

    @RequestMapping(method = RequestMethod.POST, value = "fetchFromCert")
    public @ResponseBody JsonMessage fetchFromCert(@RequestParam MultipartFile[] files) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> { });
        log.info("Fetching certificates from uploaded certificate files");
        // Shared by all uploaded files, so a certificate repeated across files is staged once,
        // under the first file's name.
        Map<String, Certificate> certs = new HashMap<>(4);

        try {
            Map<String, Certificate> internalCerts = certificateService.getCertificates();
            for (MultipartFile file : files) {
                Certificate cert;

                // An unreadable file is skipped by catching CertificateSourceException per file,
                // so one bad upload does not abort the rest.
                try (InputStream fileStream = file.getInputStream()) {
                    cert = certificateService.readCertificateFromStream(fileStream);
                } catch (CertificateSourceException ignored) {
                    continue;
                }

                // The alias is the file name without its last extension: root-ca.crt gives
                // root-ca, bundle.tar.pem gives bundle.tar, and a name without a dot is kept
                // whole.
                String fileName = file.getOriginalFilename();
                int dotIndex = fileName.lastIndexOf('.');
                if (dotIndex != -1) {
                    fileName = fileName.substring(0, dotIndex);
                }

                addUniquelyToMap(fileName, cert, certs, internalCerts);
            }
        } catch (CertificateBaseException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
        } catch (ServiceException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_dodawaniu_certyfikatow"));
        }

        UUID uuid = UUID.randomUUID();
        cache.put(uuid, certs);
        JsonMessage message = new JsonMessage();
        message.setData(ImmutableMap.of("uuid", uuid));

        return message;
    }

    @RequestMapping(method = RequestMethod.GET)
    public @ResponseBody CountedResult<CertificateDto> getCertificates(@RequestParam UUID uuid) {
        authorizationHelper.assertFullAdministrationRights(() -> { });
        log.info("Reading certificates from cache");

        // Unlike the mutating endpoints, a missing or expired UUID is not caught here and
        // propagates out of the method.
        Map<String, Certificate> certificates = tryGetMap(uuid);

        // Each entry becomes a DTO built from its alias and certificate, sorted by alias; the
        // count is the full map size because nothing is paged.
        List<CertificateDto> certificateDtos = certificates.entrySet()
                .stream()
                .map(Maps.entryFold(CertificateDto::new))
                .sorted(Comparator.comparing(CertificateDto::getAlias))
                .collect(Collectors.toList());

        return new CountedResult<>(certificates.size(), certificateDtos);
    }

    @RequestMapping(method = RequestMethod.GET, value = "extended")
    public @ResponseBody CountedResult<CertificateDto> getCertificatesExtended(@RequestParam UUID uuid,
                                                                               @RequestParam(required = false) Integer start,
                                                                               @RequestParam(required = false) Integer limit,
                                                                               @RequestParam(required = false, defaultValue = "alias") String orderBy,
                                                                               @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) {
        authorizationHelper.assertFullAdministrationRights(() -> { });
        log.info("Reading certificates from cache");

        // Paging and ordering of the staged map are left to the shared helper.
        return helper.getExtended(tryGetMap(uuid), start, limit, orderBy, orderDirection);
    }

    @RequestMapping(method = RequestMethod.GET, value = "export")
    public @ResponseBody void exportCertificate(HttpServletResponse response, @RequestParam UUID uuid, @RequestParam String alias) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> { });
        log.info("Exporting certificate from cache");

        Map<String, Certificate> certs = tryGetMap(uuid);

        // Lookup is by exact alias key, so the alias must match the staged one, including any (n)
        // suffix.
        Certificate cert = certs.get(alias);
        if (cert == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Certificate with alias " + alias + " does not exists");
            return;
        }
        response.setContentType("application/octet-stream");
        // The alias becomes the download file name, e.g. alias ca(1) downloads as ca(1).pem.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s.pem\"", alias));
        certificateService.exportCertificateToStream(cert, response.getOutputStream());
    }

    @RequestMapping(method = RequestMethod.PUT)
    public @ResponseBody JsonMessage renameCertificateAlias(@RequestBody RenameAliasDto renameDto) {
        authorizationHelper.assertFullAdministrationRights(() -> { });
        log.info("Renaming certificate alias in cache from {} to {}", renameDto.getAlias(), renameDto.getNewAlias());

        try {
            Map<String, Certificate> certs = tryGetMap(renameDto.getUuid());

            String alias = renameDto.getAlias();
            Certificate cert = certs.get(alias);
            if (cert == null) {
                // Thrown inside the try so it is turned into an error message rather than
                // escaping.
                throw new NoSuchAliasException("Certificate with alias " + alias + " does not exists");
            }

            String newAlias = renameDto.getNewAlias();
            // The new alias is validated, then must be free both in the stored certificates and in
            // this staged set; renaming to the current alias therefore fails because certs already
            // contains it.
            certificateService.validateAlias(newAlias);
            if (aliasExists(newAlias) || certs.containsKey(newAlias)) {
                throw new AliasPresenceException("Certificate with alias " + newAlias + " already exists");
            }

            // Removing before putting moves the same certificate object to its new key; since the
            // new alias was checked free, nothing is overwritten.
            certs.remove(alias);
            certs.put(newAlias, cert);
        } catch (CertificateBaseException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
        } catch (ServiceException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_zmianie_aliasu_certyfikatu"));
        }

        return new JsonMessage();
    }

    @RequestMapping(method = RequestMethod.DELETE)
    public @ResponseBody JsonMessage deleteCertificate(@RequestParam UUID uuid, @RequestParam String alias) {
        authorizationHelper.assertFullAdministrationRights(() -> { });
        log.info("Removing certificate with alias {} from cache", alias);

        try {
            Map<String, Certificate> certs = tryGetMap(uuid);

            // Checked explicitly so a missing alias yields an error message instead of a silent
            // no-op removal.
            if (!certs.containsKey(alias)) {
                throw new NoSuchAliasException("Certificate with alias " + alias + " does not exists");
            }

            certs.remove(alias);
        } catch (CertificateBaseException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage(e.getMessageKey()));
        } catch (ServiceException e) {
            log.error(e.getMessage(), e);
            return new JsonMessage(false, MessageHelper.getMessage("Blad_przy_usuwaniu_certyfikatu"));
        }

        return new JsonMessage();
    }

    @RequestMapping(method = RequestMethod.GET, value = "exportTable/{extension}")
    public void exportCertificatesTable(HttpServletResponse response, @RequestParam UUID uuid,
                                        @PathVariable String extension,
                                        @RequestParam(required = false, defaultValue = "alias") String orderBy,
                                        @RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> { });
        log.info("Exporting certificates table from cache");

        // Passes null start and limit to the extended listing so the exported table is built from
        // the same ordering rules as the paged view.
        helper.exportCertificatesDto(response, extension, MessageHelper.getMessage("Certyfikaty_wlasne"),
                getCertificatesExtended(uuid, null, null, orderBy, orderDirection));
    }

    private Map<String, Certificate> tryGetMap(UUID uuid) {
        // getIfPresent does not load anything; it also counts as an access and restarts the expiry
        // window.
        Map<String, Certificate> certs = cache.getIfPresent(uuid);
        if (certs == null) {
            throw new CertificateSourceException("Requested certificates (UUID: " + uuid + ") does not exist in a cache");
        }

        return certs;
    }

    private boolean aliasExists(String alias) {
        // Looks in the stored certificates only, not in any staged set.
        return certificateService.getCertificate(alias) != null;
    }

    private Map<String, Certificate> filterUniquely(Map<String, Certificate> certs) {
        // Loaded once and shared across all entries instead of being queried per certificate.
        Map<String, Certificate> internalCerts = certificateService.getCertificates();
        // Starts empty so that duplicates within the keystore itself are also dropped.
        Map<String, Certificate> filteredCerts = new HashMap<>();
        for (Map.Entry<String, Certificate> entry : certs.entrySet()) {
            addUniquelyToMap(entry.getKey(), entry.getValue(), filteredCerts, internalCerts);
        }

        return filteredCerts;
    }

    /**
     * Package-private so callers in this package can reuse it; it mutates certs and leaves
     * internalCerts untouched.
     */
    void addUniquelyToMap(String alias, Certificate cert, Map<String, Certificate> certs, Map<String, Certificate> internalCerts) {
        // Duplicates are found by certificate equality, which for java.security.cert.Certificate
        // compares encoded forms, so a certificate already stored or staged under any alias is
        // dropped silently; each check scans the map values linearly.
        if (internalCerts.containsValue(cert) || certs.containsValue(cert)) {
            return;
        }

        // Invalid characters are trimmed before the uniqueness checks, so two raw aliases that
        // trim to the same string collide and the second gets a suffix.
        String validAlias = certificateService.trimInvalidAliasChars(alias);
        if (!internalCerts.containsKey(validAlias) && !certs.containsKey(validAlias)) {
            certs.put(validAlias, cert);
            return;
        }

        // alias already present; try to add suffix - (1), (2), etc. until it's unique
        int i = 1;
        // Starts at (1), matching i's initial value; with ca stored and ca(1) staged the loop
        // settles on ca(2).
        String tempAlias = validAlias + "(" + 1 + ")";
        // Both maps are checked so the suffix is unique against stored and staged aliases alike;
        // the loop ends because each map holds finitely many keys.
        while (internalCerts.containsKey(tempAlias) || certs.containsKey(tempAlias)) {
            i++;
            tempAlias = validAlias + "(" + i + ")";
        }

        certs.put(tempAlias, cert);
    }

}
