/*
 * Serves the plugin administration endpoints: listing and inspecting plugins, installing a plugin
 * jar or a license file, updating from an uploaded jar, and starting, stopping or deleting by key.
 * Uploads are copied to a temp file that is deleted in finally. Start, stop and delete share
 * performOperation, which validates the PluginControl operation and answers 412 with a
 * ValidationView when it may not run. Most handled failures come back as HTTP 200 with success
 * false and the root cause's message. Audit records are put into request-scope attributes through
 * RequestContextHolder, so these methods need a request bound to the current thread.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginControl;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.PluginKeyConflictException;
import com.valdador.plugin.framework.PluginUnresolvedDependenciesException;
import com.valdador.plugin.framework.admin.Analyzer;
import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.config.PluginDescriptorReader;
import com.valdador.plugin.framework.license.LicenseService;
import com.valdador.plugin.framework.license.PluginLicense;
import com.valdador.plugin.framework.license.trial.TrialLicenseService;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.support.ajax.EntityRestResult;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.plugin.PluginInformation;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = "/plugins", produces = "application/json")
public class PluginController {

    private static final Logger log = LoggerFactory.getLogger(PluginController.class);

    /**
     * Serializes install and update results by hand, because those endpoints return a String body
     * with a text/html content type instead of letting Spring convert an object.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private PluginFramework framework;

    @Autowired
    private PluginControl pluginControl;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private TrialLicenseService trialLicenseService;

    @Autowired
    private PluginDescriptorReader pluginDescriptorReader;

    @Autowired
    private Analyzer analyzer;

    @RequestMapping(value = "/install", method = RequestMethod.POST, produces = "text/html;charset=UTF-8")
    @ResponseBody
    public String installPluginOrLicense(@RequestParam MultipartFile file) throws IOException, InvalidPluginException {
        // Dispatch is on the extension alone and is case-sensitive: "plugin.JAR", or a name with
        // no extension, gives something other than "jar" or "lic" and ends in
        // IllegalArgumentException with no audit.
        String fileType = FilenameUtils.getExtension(file.getOriginalFilename());
        switch(fileType) {
            case "jar" :
                return installPlugin(file);
            case "lic":
                return installLicense(file);
            default:
                throw new IllegalArgumentException();
        }
    }

    private String installPlugin(MultipartFile file) throws IOException, InvalidPluginException {
        File temp = File.createTempFile(file.getOriginalFilename(), ".tmp");
        try {
            file.transferTo(temp.toPath());

            // The descriptor is read from the upload first to get the key, so an already installed
            // plugin is found and returned as is instead of being installed again.
            String pluginKey = pluginDescriptorReader.readDescriptor(temp).getKey();
            Plugin plugin = framework.getPlugin(pluginKey);
            Boolean alreadyInstalled = plugin != null;
            if (alreadyInstalled) {
                log.info("Plugin {} is already installed", pluginKey);
            } else {
                plugin = framework.installPlugin(temp);
            }
            // Success is audited in both branches; the alreadyInstalled flag in the result is the
            // only thing that tells them apart.
            installPluginAudit(true, ImmutableMap.of("pluginId", plugin.getKey()));
            PluginInstallationResult result = new PluginInstallationResult(true);
            result.setEntity(PluginInformation.convertFrom(plugin, licenseService, trialLicenseService));
            result.setAlreadyInstalled(alreadyInstalled);
            return mapper.writeValueAsString(result);
        } catch (Exception ex) {
            // The failure audit has no params, since the failure may come before the key is known.
            installPluginAudit(false, new HashMap<>());
            log.error(ex.getMessage(), ex);
            EntityRestResult<PluginInformation> result = new EntityRestResult<>(false);
            result.setMessage(errorMessage(rootCause(ex)));
            return mapper.writeValueAsString(result);
        } finally {
            // Runs on success and failure alike; deleteQuietly ignores a failed delete.
            FileUtils.deleteQuietly(temp);
        }
    }

    private void installPluginAudit(boolean success, Map<String, Object> params) {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        // Request scope ties the record to this HTTP request; getRequestAttributes needs a request
        // bound to the current thread.
        request.setAttribute("audit", AuditBuilder.getInstance().type(AuditTypes.AUDIT_INSTALL_PLUGIN).success(success).params(params).build(), RequestAttributes.SCOPE_REQUEST);
    }

    private String installLicense(MultipartFile file) throws IOException {
        try {
            // One license file can carry several licenses, and each becomes its own audit record.
            List<PluginLicense> pluginLicenses = licenseService.uploadLicense(file.getInputStream());
            successLicenseAudit(pluginLicenses);
            // The entity is a LicenseInstallationResult in both branches, so its flag is true even
            // on failure; success is carried by the wrapper.
            return mapper.writeValueAsString(EntityRestResult.success(new LicenseInstallationResult()));
        } catch (Exception ex) {
            failureLicenseAudit(file.getOriginalFilename());
            log.error(ex.getMessage(), ex);
            return mapper.writeValueAsString(EntityRestResult.failure(new LicenseInstallationResult(), errorMessage(rootCause(ex))));
        }
    }

    private void successLicenseAudit(List<PluginLicense> pluginLicenses) {
        List<AuditWrapper> audits = new ArrayList<>();
        pluginLicenses.forEach(license -> {
            audits.add(AuditBuilder.getInstance().type(AuditTypes.AUDIT_INSTALL_PLUGIN_LICENSE).success(true).params(auditLicenseParameters(license)).build());
        });
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        // Stored as a list under "audits", unlike the single "audit" key used on failure and by
        // the other operations; an empty license list still sets an empty list.
        request.setAttribute("audits", audits, RequestAttributes.SCOPE_REQUEST);
    }

    private void failureLicenseAudit(String fileName) {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        request.setAttribute("audit", AuditBuilder.getInstance().type(AuditTypes.AUDIT_INSTALL_PLUGIN_LICENSE).success(false).params(ImmutableMap.of("fileName", fileName)).build(), RequestAttributes.SCOPE_REQUEST);
    }

    /**
     * Keys keep insertion order; an absent MAC address or expiry date is recorded as an empty
     * string, and a present date in ISO form, yyyy-MM-dd.
     */
    private Map<String, Object> auditLicenseParameters(PluginLicense license) {
        Map<String, Object> parameters = new LinkedHashMap<>();

        parameters.put("pluginId", license.getPluginId());
        parameters.put("macAddress", valueString(license.getMacAddress()));
        parameters.put("expiredDate", valueDate(license.getExpiredDate()));

        return parameters;
    }

    private String valueString(Optional<String> value) {
        return value.isPresent() ? value.get() : "";
    }

    private String valueDate(Optional<LocalDate> value) {
        return value.isPresent() ? value.get().toString() : "";
    }

    @RequestMapping(value = "/{key}/update", method = RequestMethod.POST, produces = "text/html;charset=UTF-8")
    @ResponseBody
    public ResponseEntity<String> updatePlugin(@PathVariable String key,
            @RequestParam MultipartFile file,
            @RequestParam(required = false) boolean force) throws IOException, InvalidPluginException {
        // An unknown key is answered with HTTP 200 and success false, after a failure audit
        // carrying only the plugin id.
        Plugin plugin = framework.getPlugin(key);
        Map<String, Object> auditParams = new HashMap<>();
        if (plugin == null) {
            buildAudit(AuditTypes.AUDIT_UPDATE_PLUGIN, key, false, null);
            return new ResponseEntity<>(mapper.writeValueAsString(new EntityRestResult<>(false)), HttpStatus.OK);
        }

        // Captured before the operation runs, so it holds the version being replaced.
        auditParams.put("OLD_VERSION", plugin.getVersion());

        File temp = File.createTempFile(file.getOriginalFilename(), ".tmp");
        try {
            file.transferTo(temp.toPath());
            PluginControl.Operation update = pluginControl.update(key, temp);
            auditParams.put("UPDATE_TYPE", "manual");
            // force is false when the parameter is missing. Without it the update is validated
            // first, and a failed validation returns 412 with the details and writes no audit;
            // with it validation is skipped.
            if (!force) {
                PluginControl.Validation validation = update.validate();
                if (!validation.isValid()) {
                    return new ResponseEntity<>(mapper.writeValueAsString(new ValidationView(validation)), HttpStatus.PRECONDITION_FAILED);
                } else {
                    update.start();
                }
            } else {
                update.force();
            }

            auditParams.put("NEW_VERSION", plugin.getVersion());
            buildAudit(AuditTypes.AUDIT_UPDATE_PLUGIN, key, true, auditParams);
            EntityRestResult<PluginInformation> result = new EntityRestResult<>(true);
            result.setEntity(PluginInformation.convertFrom(plugin, licenseService, trialLicenseService));

            return new ResponseEntity<>(mapper.writeValueAsString(result), HttpStatus.OK);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            EntityRestResult<PluginInformation> result = new EntityRestResult<>(false);
            result.setMessage(errorMessage(rootCause(ex)));
            return new ResponseEntity<>(mapper.writeValueAsString(result), HttpStatus.OK);
        } finally {
            FileUtils.deleteQuietly(temp);
        }
    }

    @RequestMapping(value = "", method = RequestMethod.GET)
    @ResponseBody
    public List<PluginInformation> getPlugins() {
        List<PluginInformation> result = new ArrayList<>();
        Collection<Plugin> plugins = framework.getPlugins();
        for (Plugin plugin : plugins) {
            result.add(PluginInformation.convertFrom(plugin, licenseService, trialLicenseService));
        }
        return result;
    }

    @RequestMapping(value = "/{key}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<PluginInformation> getPlugin(@PathVariable String key) {
        Plugin plugin = framework.getPlugin(key);
        if (plugin == null) {
            // Unlike the update endpoint, an unknown key here gives a plain 404 with no body.
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(PluginInformation.convertFrom(plugin, licenseService, trialLicenseService), HttpStatus.OK);
    }

    @RequestMapping(value = "/{key}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseEntity deletePlugin(@PathVariable String key, @RequestParam(required = false) boolean force) {
        try {
            ResponseEntity responseEntity = performOperation(force, () -> pluginControl.uninstall(key));
            // Audited as successful only when performOperation answered 200; a 412 validation
            // refusal is audited as a failure.
            buildAudit(AuditTypes.AUDIT_DELETE_PLUGIN, key, responseEntity.getStatusCode() == HttpStatus.OK, null);
            return responseEntity;
        } catch (Exception e) {
            buildAudit(AuditTypes.AUDIT_DELETE_PLUGIN, key, false, null);
            RestResult result = new RestResult();
            result.setSuccess(false);
            result.setMessage(errorMessage(rootCause(e)));
            return new ResponseEntity(result, HttpStatus.OK);
        }
    }

    @RequestMapping(value = "/{key}/start", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity startPlugin(@PathVariable String key, @RequestParam(required = false) boolean force) {
        try {
            ResponseEntity responseEntity = performOperation(force, () -> pluginControl.start(key));
            buildAudit(AuditTypes.AUDIT_START_PLUGIN, key, responseEntity.getStatusCode() == HttpStatus.OK, null);
            return responseEntity;
        } catch (Exception e) {
            buildAudit(AuditTypes.AUDIT_START_PLUGIN, key, false, null);
            RestResult result = new RestResult();
            result.setSuccess(false);
            result.setMessage(errorMessage(rootCause(e)));
            return new ResponseEntity(result, HttpStatus.OK);
        }
    }

    @ResponseBody
    @RequestMapping(value = "/debug", method = RequestMethod.GET)
    public ResponseEntity debug(@RequestParam(required = false) String plugin) {
        // Without a plugin parameter, or with "host" in any casing, reports the host's
        // capabilities; otherwise analyzes the requirements of the named plugin.
        return new ResponseEntity(plugin != null && !plugin.equalsIgnoreCase("host") ?
                analyzer.analyzeRequirements(Analyzer.include(plugin)) : analyzer.hostCapabilities(), HttpStatus.OK);

    }

    /**
     * Uses the localized message, which can be null for exceptions created without one.
     */
    private String errorMessage(Throwable exception) {
        return exception.getLocalizedMessage();
    }

    /**
     * Follows getCause to the deepest exception, so a RuntimeException wrapping an
     * IOException("disk full") yields the IOException and its message "disk full".
     */
    private Throwable rootCause(Throwable sourceException) {
        Throwable rootException = sourceException;
        while (rootException.getCause() != null) {
            rootException = rootException.getCause();
        }
        return rootException;
    }

    @RequestMapping(value = "/{key}/stop", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity stopPlugin(@PathVariable String key, @RequestParam(required = false) boolean force) {
        // No try here, so an exception from performOperation leaves this method without an audit
        // and can reach the exception handlers below.
        ResponseEntity responseEntity = performOperation(force, () -> pluginControl.stop(key));
        boolean success = responseEntity.getStatusCode() == HttpStatus.OK;
        buildAudit(AuditTypes.AUDIT_STOP_PLUGIN, key, success, null);
        return responseEntity;
    }

    /**
     * Runs the operation built by the callable under the rules shared by start, stop and delete.
     * An unresolved license stops it with 412 even when force is set; otherwise force skips
     * validation and calls force(), while the normal path starts the operation only if validation
     * passes and else returns 412. SneakyThrows lets the callable's checked exceptions leave
     * without a throws clause.
     */
    @SneakyThrows
    private ResponseEntity performOperation(boolean force, Callable<PluginControl.Operation> operation) {
        RestResult result = new RestResult();
        PluginControl.Operation stop = operation.call();
        PluginControl.Validation validation = stop.validate();
        if (!validation.isLicenseResolved()) {
            return new ResponseEntity(new ValidationView(validation), HttpStatus.PRECONDITION_FAILED);
        } else if (!force) {
            if (validation.isValid()) {
                stop.start();
            } else {
                return new ResponseEntity(new ValidationView(validation), HttpStatus.PRECONDITION_FAILED);
            }
        } else {
            stop.force();
        }
        result.setSuccess(true);
        return new ResponseEntity(result, HttpStatus.OK);
    }

    /**
     * PLUGINID goes in first and extras after it, so an extra with the same key would replace it;
     * a null map means no extras.
     */
    private void buildAudit(AuditTypes type, String pluginId, boolean success, Map<String, Object> extraParams) {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        Map<String, Object> auditParams = new LinkedHashMap<>();
        auditParams.put("PLUGINID", pluginId);
        if (extraParams != null) {
            auditParams.putAll(extraParams);
        }

        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(type);
        auditBuilder.params(auditParams);
        AuditWrapper auditWrapper = success ? auditBuilder.buildSuccess() : auditBuilder.buildFailure();
        // Scope 0 is RequestAttributes.SCOPE_REQUEST, the same scope the other audit helpers name
        // explicitly.
        request.setAttribute("audit", auditWrapper, 0);
    }

    /**
     * Turns unresolved dependencies escaping any handler method here into a failure result with a
     * translated message; with no response status set, the reply is HTTP 200.
     */
    @ExceptionHandler(PluginUnresolvedDependenciesException.class)
    @ResponseBody
    private RestResult handleConstraintException(final PluginUnresolvedDependenciesException e) {
        log.error("Plugin has unresolved dependencies", e);
        return new RestResult(false, MessageHelper.getMessage("plugin.error.unresolved"));
    }

    /**
     * Same as above for key conflicts; the message is filled with the plugin's key and the key it
     * conflicts with.
     */
    @ExceptionHandler(PluginKeyConflictException.class)
    @ResponseBody
    private RestResult handlePluginKeyException(final PluginKeyConflictException e) {
        log.error("", e);
        return new RestResult(false, MessageHelper.getMessage("plugin.error.keyconflict", new Object[]{e.getKey(), e.getConflictKey()}));
    }
}
