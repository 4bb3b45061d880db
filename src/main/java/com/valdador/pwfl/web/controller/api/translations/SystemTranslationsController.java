/*
 * Serves the REST endpoints for system translations, whose entries are identified by source, scope
 * and key, with default values and modified values kept per locale. Reads of defaults and modified
 * entries go to SystemTranslationProvider; sources, locales, updates and resets go to
 * SystemTranslationService. Every update, reset, export and import first calls the
 * full-administration check. Both exports load defaults and modified entries for all locales, then
 * getTranslatedValueForLocale prefers a modified value over the default for each row and locale.
 * Imports store an audit record on the request on success and on failure, and local handlers map
 * errors to a 400 or 401 RestResult.
 */
package com.valdador.pwfl.web.controller.api.translations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.configuration.dto.translations.TranslationType;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ImportSystemTranslationsService;
import com.valdador.pwfl.translation.ImportTranslationsResult;
import com.valdador.pwfl.translation.SystemTranslationProvider;
import com.valdador.pwfl.translation.SystemTranslationService;
import com.valdador.pwfl.translation.dto.SystemModifiedTranslationDto;
import com.valdador.pwfl.translation.dto.SystemTranslationDto;
import com.valdador.pwfl.util.exception.LocalizedServiceException;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Both casings of the type segment are mapped, so /i18n/types/system and /i18n/types/SYSTEM reach
 * the same handlers.
 */
@Controller
@RequestMapping(value = {"/i18n/types/system", "/i18n/types/SYSTEM"})
public class SystemTranslationsController {

    @Autowired
    private AuthorizationHelper authorizationHelper;
    // Read side: supplies default and modified entries per locale, used by the GET endpoints and
    // by both exports.
    @Autowired
    private SystemTranslationProvider translationProvider;
    // Lists sources and locales and applies updates and resets.
    @Autowired
    private SystemTranslationService translationService;
    @Autowired
    private ExportService exportService;
    @Autowired
    private ImportSystemTranslationsService importTranslationsService;
    @Autowired
    private MessageHelperBean messageHelper;

    @ResponseBody
    @RequestMapping(value = "sources", method = RequestMethod.GET)
    public List<String> getTranslationTypeSources() {
        return translationService.getTranslationSources();
    }

    @ResponseBody
    @RequestMapping(value = "locales", method = RequestMethod.GET)
    public List<String> getTypeLocales() {
        // The same locale list drives the per-locale value columns and fields in both exports.
        return translationService.getLocales();
    }

    @ResponseBody
    @RequestMapping(value = "locales/{locale}/translations", method = RequestMethod.GET)
    public List<SystemTranslationDto> getDefaultTranslations(@PathVariable String locale) {
        // The path segment is parsed as a BCP 47 language tag, for example "en-US"; default values
        // are exposed here separately from the modified ones below.
        return translationProvider.getDefaultTranslations(Locale.forLanguageTag(locale));
    }

    @ResponseBody
    @RequestMapping(value = "locales/{locale}/translations/custom", method = RequestMethod.GET)
    public List<SystemTranslationDto> getModifiedTranslations(@PathVariable String locale) {
        // Returns only the modified entries for the locale, the same set the exports search before
        // the defaults.
        return translationProvider.getModifiedTranslations(Locale.forLanguageTag(locale));
    }

    @ResponseBody
    @RequestMapping(value = "locales/{locale}/translations/custom", method = RequestMethod.PUT)
    public void updateTranslations(@PathVariable String locale,
                                   @RequestBody List<SystemModifiedTranslationDto> modifiedTranslations) {
        // The rights check runs before the update, so the service is reached only after the check
        // returns normally.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        translationService.updateTranslations(modifiedTranslations, Locale.forLanguageTag(locale));
    }

    @RequestMapping(value = "locales/{locale}/translations/custom", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void resetAllTranslations(@PathVariable String locale, @RequestParam(required = false) List<String> sources) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // The parameter is optional, so a request without sources binds null; it is replaced with
        // an empty list so the service never receives null. What an empty list resets is decided
        // by the service.
        if (sources == null) {
            sources = Collections.emptyList();
        }
        translationService.resetTranslations(sources, Locale.forLanguageTag(locale));
    }

    @RequestMapping(value = "export/excel", method = RequestMethod.POST)
    @ResponseBody
    public void exportSystemTranslationToExcel(HttpServletResponse response,
                                               @RequestBody List<SystemTranslationDto> translationsToExport) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // Defaults and modified entries for every locale are loaded into two mixed lists up front;
        // each cell lookup then searches them in memory by source, key, scope and locale.
        List<String> locales = translationService.getLocales();
        List<SystemTranslationDto> allDefaultSystemTranslations = new ArrayList<>();
        for (String locale : locales) {
            allDefaultSystemTranslations.addAll(translationProvider.getDefaultTranslations(Locale.forLanguageTag(locale)));
        }
        List<SystemTranslationDto> allModifiedSystemTranslations = new ArrayList<>();
        for (String locale : locales) {
            allModifiedSystemTranslations.addAll(translationProvider.getModifiedTranslations(Locale.forLanguageTag(locale)));
        }

        // Rows and their order follow the client list; only source, scope and key are read from
        // those DTOs, while cell values come from the loaded server data. Scope is written by its
        // enum name, so each posted DTO needs a scope.
        List<ExportColumn> columns = new ArrayList<>(Arrays.asList(ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Zrodlo"))
                        .data(translationsToExport)
                        .by(SystemTranslationDto::getSource)
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Typ"))
                        .data(translationsToExport)
                        .by(translation -> translation.getScope().name())
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Klucz"))
                        .data(translationsToExport)
                        .by(SystemTranslationDto::getKey)
                        .build()));
        // One value column per locale follows the three fixed ones, so two locales give 3 + 2 = 5
        // columns.
        for (String locale : locales) {
            columns.add(ExportColumnBuilder.create()
                    .name(String.format("%s_%s", messageHelper.getMessage("Wartosc"), locale))
                    .data(translationsToExport)
                    .by(translationToExport -> getTranslatedValueForLocale(allDefaultSystemTranslations, allModifiedSystemTranslations, translationToExport, locale))
                    .build());
        }

        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Tlumaczenia_systemowe"))
                .columns(columns)
                .build();
        ExportExtension extensionEnum = ExportExtension.EXCEL;
        // Headers are set before the export writes to the output stream, since writing body bytes
        // can commit the response.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=export_system-translations.%s", extensionEnum.getExtension()));

        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    @RequestMapping(value = "export/json", method = RequestMethod.POST)
    @ResponseBody
    public void exportSystemTranslationToJson(HttpServletResponse response,
                                               @RequestBody List<SystemTranslationDto> translationsToExport) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        List<String> locales = translationService.getLocales();
        List<SystemTranslationDto> allDefaultSystemTranslations = new ArrayList<>();
        List<SystemTranslationDto> allModifiedSystemTranslations = new ArrayList<>();
        // Both sets are loaded in one pass here; the data is the same as the Excel export gathers
        // in two loops.
        for (String locale : locales) {
            allDefaultSystemTranslations.addAll(translationProvider.getDefaultTranslations(Locale.forLanguageTag(locale)));
            allModifiedSystemTranslations.addAll(translationProvider.getModifiedTranslations(Locale.forLanguageTag(locale)));
        }

        ObjectMapper objectMapper = new ObjectMapper();
        List<ObjectNode> translationNodes = new ArrayList<ObjectNode>();

        for(SystemTranslationDto translation : translationsToExport) {
            // Each object carries source, scope name, key and one value_<locale> field per locale,
            // holding the modified value, else the default, else "".
            ObjectNode translationNode = objectMapper.createObjectNode();
            translationNode.put("source", translation.getSource());
            translationNode.put("scope", translation.getScope().name());
            translationNode.put("key", translation.getKey());
            for (String locale : locales) {
                translationNode.put("value_" + locale, getTranslatedValueForLocale(allDefaultSystemTranslations, allModifiedSystemTranslations, translation, locale));
            }
            translationNodes.add(translationNode);
        }

        String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(translationNodes);

        response.setContentType("application/json");
        response.setHeader("Content-Disposition", "attachment; filename=export_system-translations.json");

        // The JSON text is encoded as UTF-8 explicitly, then flushed so the bytes are sent before
        // the method returns.
        response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        response.getOutputStream().flush();
    }

    // Modified entries are searched first for the same source, key and scope (all exact) with a
    // locale equal ignoring case; the first match wins in each list. Example: default "Save" and
    // modified "Store" for one entry in "en" give "Store"; with only the default, "Save"; in a
    // locale with neither, "".
    private String getTranslatedValueForLocale(List<SystemTranslationDto> defaultSystemTranslations, List<SystemTranslationDto> modifiedSystemTranslations, SystemTranslationDto translationToExport, String locale) {
        Optional<String> translatedValue = modifiedSystemTranslations
                .stream()
                .filter(systemTranslation -> systemTranslation.getSource().equals(translationToExport.getSource()) &&
                        systemTranslation.getKey().equals(translationToExport.getKey()) &&
                        systemTranslation.getScope().equals(translationToExport.getScope()) &&
                        systemTranslation.getLocale().equalsIgnoreCase(locale))
                .map(SystemTranslationDto::getValue)
                .findFirst();
        // The defaults are scanned only when no modified value was found, using the same match
        // test, and "" is returned when both searches miss.
        return translatedValue.isPresent() ?
                translatedValue.get() :
                defaultSystemTranslations.stream()
                        .filter(systemTranslation -> systemTranslation.getKey().equals(translationToExport.getKey()) &&
                                systemTranslation.getSource().equals(translationToExport.getSource()) &&
                                systemTranslation.getScope().equals(translationToExport.getScope()) &&
                                systemTranslation.getLocale().equalsIgnoreCase(locale))
                        .map(SystemTranslationDto::getValue)
                        .findFirst()
                        .orElse("");
    }

    @RequestMapping(value = "import/excel", method = RequestMethod.POST)
    @ResponseBody
    public ImportTranslationsResult importSystemTranslationsFromExcel(HttpServletRequest request,
                                                                      @RequestBody byte[] excelFileData) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // The builder is typed and the format and type params are set before the import, so a
        // failure can still be audited with them.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_IMPORT_TRANSLATIONS);
        Map<String, Object> auditParams = new HashMap<String, Object>();
        auditParams.put("fileFormat", "Excel");
        auditParams.put("translationType", TranslationType.SYSTEM.name());
        try {
            ImportTranslationsResult result = importTranslationsService.importTranslationsFromExcel(excelFileData);
            // Counts are added only on success, so a failure record carries just the format and
            // type.
            auditParams.put("addedCount", result.getAddedCount());
            auditParams.put("modifiedCount", result.getModifiedCount());
            auditBuilder.params(auditParams);
            // The finished audit record is stored as the "audit" request attribute instead of
            // being written here.
            request.setAttribute("audit",auditBuilder.buildSuccess());
            return result;
        } catch (Exception e){
            auditBuilder.params(auditParams);
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    @RequestMapping(value = "import/json", method = RequestMethod.POST)
    @ResponseBody
    public ImportTranslationsResult importSystemTranslationsFromJson(HttpServletRequest request,
                                                                     @RequestBody JsonNode jsonData) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // Same flow as the Excel import, with the already-parsed JSON body passed to the service
        // as it is.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_IMPORT_TRANSLATIONS);
        Map<String, Object> auditParams = new HashMap<String, Object>();
        auditParams.put("fileFormat", "JSON");
        auditParams.put("translationType", TranslationType.SYSTEM.name());
        try {
            ImportTranslationsResult result = importTranslationsService.importTranslationsFromJson(jsonData);
            auditParams.put("addedCount", result.getAddedCount());
            auditParams.put("modifiedCount", result.getModifiedCount());
            auditBuilder.params(auditParams);
            request.setAttribute("audit",auditBuilder.buildSuccess());
            return result;
        } catch (Exception e){
            auditBuilder.params(auditParams);
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    // These handlers cover exceptions thrown from this controller's own endpoints; both types map
    // to 400 with the exception's message.
    @ExceptionHandler({IllegalArgumentException.class, ServiceException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleBadRequestExceptions(Exception e) {
        return new RestResult(false, e.getMessage());
    }

    @ExceptionHandler(LocalizedServiceException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleLocalizedServiceException(LocalizedServiceException e) {
        // Uses getLocalizedMessage, which a subclass can override to return a translated text.
        return new RestResult(false, e.getLocalizedMessage());
    }

    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ResponseBody
    public RestResult handleNotFullRightsException(NotFullRightsException e) {
        // Access failures map to 401 with the exception's message.
        return new RestResult(false, e.getMessage());
    }

}
