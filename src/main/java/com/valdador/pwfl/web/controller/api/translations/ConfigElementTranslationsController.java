/*
 * REST endpoints for translations of configuration elements. They list sources and locales, read
 * default and customized translations, save or reset customized ones per locale, export a chosen
 * set of translations to Excel or JSON, and import translations from Excel or JSON. Every endpoint
 * that writes, exports or imports first calls assertFullAdministrationRights; a
 * NotFullRightsException is answered with 401 by the handler at the end. Both exports resolve each
 * locale's value through getTranslatedValueForLocale. Both imports delegate to
 * ImportConfigElementTranslationsService and store an audit record in the "audit" request
 * attribute, whether the import succeeds or fails.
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
import com.valdador.pwfl.translation.ConfigElementTranslationProvider;
import com.valdador.pwfl.translation.ConfigElementTranslationService;
import com.valdador.pwfl.translation.ImportConfigElementTranslationsService;
import com.valdador.pwfl.translation.ImportTranslationsResult;
import com.valdador.pwfl.translation.dto.ConfigElementModifiedTranslationDto;
import com.valdador.pwfl.translation.dto.ConfigElementTranslationDto;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Both the lower-case and upper-case type segments reach the same handlers.
 */
@Controller
@RequestMapping({"/i18n/types/config_element", "/i18n/types/CONFIG_ELEMENT"})
public class ConfigElementTranslationsController {

    @Autowired
    private AuthorizationHelper authorizationHelper;

    @Autowired
    private ConfigElementTranslationProvider translationProvider;

    @Autowired
    private ConfigElementTranslationService translationService;

    @Autowired
    private ExportService exportService;

    @Autowired
    private ImportConfigElementTranslationsService importTranslationsService;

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
        return translationService.getLocales();
    }    

    @ResponseBody
    @RequestMapping(value = "locales/{locale}/translations", method = RequestMethod.GET)
    public List<ConfigElementTranslationDto> getDefaultTranslations(@PathVariable String locale) {
        return translationProvider.getDefaultTranslations();
    }
    
    @ResponseBody
    @RequestMapping(value = "locales/{locale}/translations/custom", method = RequestMethod.GET)
    public List<ConfigElementTranslationDto> getModifiedTranslations(@PathVariable String locale) {
        // The path segment is read as a BCP 47 language tag, for example "en" or "pt-BR".
        return translationProvider.getModifiedTranslations(Locale.forLanguageTag(locale));
    }

    @ResponseBody
    @RequestMapping(value = "locales/{locale}/translations/custom", method = RequestMethod.PUT)
    public void updateTranslations(@PathVariable String locale, @RequestBody List<ConfigElementModifiedTranslationDto> modifiedTranslations) {
        // The empty callback makes this call act purely as the rights check that must pass before
        // anything is saved.
        authorizationHelper.assertFullAdministrationRights(() -> {});
        translationService.updateTranslations(modifiedTranslations, Locale.forLanguageTag(locale));
    }


    @RequestMapping(value = "locales/{locale}/translations/custom", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void resetAllTranslations(@PathVariable String locale, @RequestBody(required = false) List<String> sources) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        // The body is optional; when it is absent, an empty source list is passed to
        // resetTranslations rather than null.
        if (sources == null) {
            sources = Collections.emptyList();
        }
        translationService.resetTranslations(sources, Locale.forLanguageTag(locale));
    }


    // Builds an Excel sheet with one row per requested translation: four fixed columns (source,
    // entity id, field type, readable key), then one value column per locale. Every column reads
    // the same translationsToExport list, so the cells of a row stay aligned by position. The
    // default and customized translations of all locales are loaded once, up front, so the value
    // lookups do not query the provider per cell.
    @RequestMapping(value = "export/excel", method = RequestMethod.POST)
    @ResponseBody
    public void exportConfigElementTranslationsToExcel(HttpServletResponse response, @RequestBody List<ConfigElementTranslationDto> translationsToExport) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        List<String> locales = translationService.getLocales();
        List<ConfigElementTranslationDto> allDefaultConfigElementTranslations = new ArrayList<>();
        for (String locale : locales) {
            allDefaultConfigElementTranslations.addAll(translationProvider.getDefaultTranslations());
        }
        List<ConfigElementTranslationDto> allModifiedConfigElementTranslations = new ArrayList<>();
        for (String locale : locales) {
            allModifiedConfigElementTranslations.addAll(translationProvider.getModifiedTranslations(Locale.forLanguageTag(locale)));
        }

        List<ExportColumn> columns = new ArrayList<>(Arrays.asList(
                ExportColumnBuilder.create().name(messageHelper.getMessage("Zrodlo")).data(translationsToExport).by(configElementTranslation -> configElementTranslation.getSource().name()).build(),
                ExportColumnBuilder.create().name(messageHelper.getMessage("Identyfikator")).data(translationsToExport).by(configElementTranslationDto -> configElementTranslationDto.getTranslatedEntityId().toString()).build(),
                ExportColumnBuilder.create().name(messageHelper.getMessage("Typ_pola")).data(translationsToExport).by(configElementTranslation -> configElementTranslation.getTranslatedFieldType().name()).build(),
                ExportColumnBuilder.create().name(messageHelper.getMessage("Klucz")).data(translationsToExport).by(configElementTranslation -> String.format("%s -> %s -> %s", messageHelper.getMessage("TranslatedConfigElementType_" + configElementTranslation.getSource().name()), configElementTranslation.getTranslatedEntityName(), messageHelper.getMessage("TranslatedFieldType_" + configElementTranslation.getTranslatedFieldType().name()))).build()));
        for (String locale :  locales) {
            // The column header is the "Wartosc" message plus "_" and the locale, so for locales
            // "en" and "pl" two columns are added, ending in "_en" and "_pl".
            columns.add(ExportColumnBuilder.create().name(String.format("%s_%s", messageHelper.getMessage("Wartosc"), locale)).data(translationsToExport).by(translationToExport -> getTranslatedValueForLocale(allDefaultConfigElementTranslations, allModifiedConfigElementTranslations, translationToExport, locale)).build());
        }

        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Elementy_konfiguracyjne_systemu"))
                .columns(columns).build();

        // The file extension in the download name comes from the EXCEL constant, so the name and
        // the written format stay in step.
        ExportExtension extensionEnum = ExportExtension.EXCEL;
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=export_config-element-translations.%s", extensionEnum.getExtension()));
        // The file is streamed straight into the response body, which is why the method returns
        // nothing.
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    // Produces a pretty-printed JSON array with one object per requested translation. Each object
    // holds the fields "source", "key", "translatedFieldType" and one "value_<locale>" field per
    // locale, so locales ["en", "pl"] give "value_en" and "value_pl". The key is built by the
    // import service's getConfigElementTranslationKey, the same service that
    // importTranslationsFromJson belongs to.
    @RequestMapping(value = "export/json", method = RequestMethod.POST)
    @ResponseBody
    public void exportConfigElementTranslationsToJson(HttpServletResponse response, @RequestBody List<ConfigElementTranslationDto> translationsToExport) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        List<String> locales = translationService.getLocales();
        List<ConfigElementTranslationDto> allDefaultConfigElementTranslations = new ArrayList<>();
        List<ConfigElementTranslationDto> allModifiedConfigElementTranslations = new ArrayList<>();
        for (String locale : locales) {
            allDefaultConfigElementTranslations.addAll(translationProvider.getDefaultTranslations());
            allModifiedConfigElementTranslations.addAll(translationProvider.getModifiedTranslations(Locale.forLanguageTag(locale)));
        }

        // Object nodes are built by hand here instead of serializing DTOs, which fixes the field
        // names and their order in the file.
        ObjectMapper objectMapper = new ObjectMapper();
        List<ObjectNode> translationNodes = new ArrayList<>();

        for (ConfigElementTranslationDto translation : translationsToExport) {
            ObjectNode translationNode = objectMapper.createObjectNode();
            translationNode.put("source", translation.getSource().name());
            translationNode.put("key", importTranslationsService.getConfigElementTranslationKey(translation));
            translationNode.put("translatedFieldType", translation.getTranslatedFieldType().name());

            for (String locale : locales) {
                translationNode.put("value_" + locale, getTranslatedValueForLocale(allDefaultConfigElementTranslations, allModifiedConfigElementTranslations, translation, locale));
            }

            translationNodes.add(translationNode);
        }

        String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(translationNodes);
        // The body is written as UTF-8 bytes, matching the charset declared in the content type;
        // flush pushes it out before the method returns.
        response.setContentType("application/json;charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=export_config-element-translations.json");
        response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        response.getOutputStream().flush();
    }

    // Picks the value for one element in one locale. The first customized translation that matches
    // source, entity id, field type and locale (compared ignoring case) wins. Otherwise the first
    // default translation that matches source, entity id and field type is used, with no locale
    // check, so the same default fills every locale that has no customized value. When neither
    // list matches, the result is "". For example, with a customized "EN" value and nothing
    // customized for "pl", locale "en" gets the customized value and "pl" gets the default.
    private String getTranslatedValueForLocale(List<ConfigElementTranslationDto> defaultConfigElementTranslations, List<ConfigElementTranslationDto> modifiedConfigElementTranslations, ConfigElementTranslationDto translationToExport, String locale) {
        Optional<String> translatedValue = modifiedConfigElementTranslations.stream()
                .filter(configElementTranslation -> configElementTranslation.getSource().equals(translationToExport.getSource())
                        && configElementTranslation.getTranslatedEntityId().equals(translationToExport.getTranslatedEntityId())
                        && configElementTranslation.getTranslatedFieldType().equals(translationToExport.getTranslatedFieldType())
                        && configElementTranslation.getLocale().equalsIgnoreCase(locale))
                .map(ConfigElementTranslationDto::getValue).findFirst();
        return translatedValue.isPresent() ?  translatedValue.get() : defaultConfigElementTranslations.stream()
                .filter(configElementTranslation -> configElementTranslation.getSource().equals(translationToExport.getSource())
                        && configElementTranslation.getTranslatedEntityId().equals(translationToExport.getTranslatedEntityId())
                        && configElementTranslation.getTranslatedFieldType().equals(translationToExport.getTranslatedFieldType()))
                .map(ConfigElementTranslationDto::getValue).findFirst().orElse("");
    }
    
    @RequestMapping(value = "import/excel", method = RequestMethod.POST)
    @ResponseBody
    public ImportTranslationsResult importConfigElementTranslationsFromExcel(HttpServletRequest request, @RequestBody byte[] excelFileData) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_IMPORT_TRANSLATIONS);
        // The format and translation type go into the audit record in every case; the added and
        // modified counts are added only after a successful import.
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("fileFormat", "Excel");
        auditParams.put("translationType", TranslationType.CONFIG_ELEMENT.name());
        
        try {
            ImportTranslationsResult result = importTranslationsService.importTranslationsFromExcel(excelFileData);
            
            auditParams.put("addedCount", result.getAddedCount());
            auditParams.put("modifiedCount", result.getModifiedCount());
            
            auditBuilder.params(auditParams);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            
            return result;
        } catch (Exception e) {
            auditBuilder.params(auditParams);
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }
    
    @RequestMapping(value = "import/json", method = RequestMethod.POST)
    @ResponseBody
    public ImportTranslationsResult importConfigElementTranslationsFromJson(HttpServletRequest request, @RequestBody JsonNode jsonData) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_IMPORT_TRANSLATIONS);
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("fileFormat", "JSON");
        auditParams.put("translationType", TranslationType.CONFIG_ELEMENT.name());
        
        try {
            // Same audit flow as the Excel import; only the "fileFormat" value and the service
            // method differ.
            ImportTranslationsResult result = importTranslationsService.importTranslationsFromJson(jsonData);
            
            auditParams.put("addedCount", result.getAddedCount());
            auditParams.put("modifiedCount", result.getModifiedCount());
            
            auditBuilder.params(auditParams);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            
            return result;
        } catch (Exception e) {
            auditBuilder.params(auditParams);
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    // Plain service errors and invalid arguments are answered with 400 and the exception message
    // in a failed RestResult.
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
        // The localized message of the exception is returned instead of the raw one.
        return new RestResult(false, e.getLocalizedMessage());
    }

    // A missing full administration right is answered with 401 rather than 403, with the exception
    // message as the body text.
    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ResponseBody
    public RestResult handleNotFullRightsException(NotFullRightsException e) {
        return new RestResult(false, e.getMessage());
    }

}
