/*
 * Serves the REST endpoints for custom translations: listing locales, reading one locale's
 * entries, changing or resetting them, and moving them in and out as Excel or JSON files. Reads go
 * to CustomTranslationProvider, while locale lists, updates and resets go to
 * CustomTranslationService. Every update, reset, export and import first calls the
 * full-administration check. Both exports load every locale's entries once, then fill one value
 * per locale for each requested key through getTranslatedValueForLocale. Imports store an audit
 * record on the request on success and on failure, and the local exception handlers turn errors
 * into a RestResult with a 400 or 401 status.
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
import com.valdador.pwfl.translation.CustomTranslationProvider;
import com.valdador.pwfl.translation.CustomTranslationService;
import com.valdador.pwfl.translation.ImportCustomTranslationsService;
import com.valdador.pwfl.translation.ImportTranslationsResult;
import com.valdador.pwfl.translation.dto.CustomModifiedTranslationDto;
import com.valdador.pwfl.translation.dto.CustomTranslationDto;
import com.valdador.pwfl.util.exception.LocalizedServiceException;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
 * Both casings of the type segment are mapped, so /i18n/types/custom and /i18n/types/CUSTOM reach
 * the same handlers.
 */
@Controller
@RequestMapping(value = {"/i18n/types/custom", "/i18n/types/CUSTOM"})
public class CustomTranslationsController {

    @Autowired
    private AuthorizationHelper authorizationHelper;
    // Read side: supplies the per-locale custom entries used by the GET endpoint and by both
    // exports.
    @Autowired
    private CustomTranslationProvider translationProvider;
    // Lists the locales and applies updates and resets.
    @Autowired
    private CustomTranslationService translationService;
    @Autowired
    private ExportService exportService;
    @Autowired
    private ImportCustomTranslationsService importTranslationsService;
    @Autowired
    private MessageHelperBean messageHelper;

    @ResponseBody
    @RequestMapping(value = "locales", method = RequestMethod.GET)
    public List<String> getTypeLocales() {
        // The same locale list drives the per-locale value columns and fields in both exports.
        return translationService.getLocales();
    }


    @ResponseBody
    @RequestMapping(value = "locales/{locale}/translations/custom", method = RequestMethod.GET)
    public List<CustomTranslationDto> getModifiedTranslations(@PathVariable String locale) {
        // The path segment is parsed as a BCP 47 language tag, for example "en-US"; every
        // locale-scoped handler here parses it the same way.
        return translationProvider.getCustomTranslations(Locale.forLanguageTag(locale));
    }

    @ResponseBody
    @RequestMapping(value = "locales/{locale}/translations/custom", method = RequestMethod.PUT)
    public void updateTranslations(@PathVariable String locale,
                                   @RequestBody List<CustomModifiedTranslationDto> modifiedTranslations) {
        // The rights check runs before the update, so the service is reached only after the check
        // returns normally.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        translationService.updateTranslations(modifiedTranslations, Locale.forLanguageTag(locale));
    }

    @RequestMapping(value = "locales/{locale}/translations/custom", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void resetAllTranslations(@PathVariable String locale) {
        // Same check as the update; the reset covers the whole locale in one call, with no per-key
        // selection.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        translationService.resetTranslations(Locale.forLanguageTag(locale));
    }

    @RequestMapping(value = "export/excel", method = RequestMethod.POST)
    @ResponseBody
    public void exportCustomTranslationsToExcel(HttpServletResponse response,
                                                @RequestBody List<CustomTranslationDto> translationsToExport) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // This list fixes both which locales are looked up and the order of the value columns.
        List<String> locales = translationService.getLocales();

        // Every locale's entries are loaded up front so each cell lookup below is an in-memory
        // search; the list mixes locales, so lookups must filter by locale as well as by key.
        List<CustomTranslationDto> allCustomTranslations = new ArrayList<>();
        for (String locale : locales) {
            allCustomTranslations.addAll(translationProvider.getCustomTranslations(Locale.forLanguageTag(locale)));
        }

        // The client list decides only which rows appear and in what order; cell values come from
        // the server data, not from the values in the posted DTOs. The source column holds the
        // constant "custom-messages" on every row.
        List<ExportColumn> columns = new ArrayList<>(Arrays.asList(ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Zrodlo"))
                        .data(translationsToExport)
                        .by(customTranslation -> "custom-messages")
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Klucz"))
                        .data(translationsToExport)
                        .by(CustomTranslationDto::getKey)
                        .build()));
        // Adds one value column per locale, named from the message for "Wartosc" followed by "_"
        // and the locale, so locales ["pl", "en"] give 2 + 2 = 4 columns.
        for (String locale : locales) {
            columns.add(ExportColumnBuilder.create()
                    .name(String.format("%s_%s", messageHelper.getMessage("Wartosc"), locale))
                    .data(translationsToExport)
                    .by(translationToExport -> getTranslatedValueForLocale(allCustomTranslations, translationToExport, locale))
                    .build());
        }

        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Tlumaczenia_niestandardowe"))
                .columns(columns)
                .build();
        ExportExtension extensionEnum = ExportExtension.EXCEL;
        // Headers are set before the export writes to the output stream, since writing body bytes
        // can commit the response and later header changes would be lost.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=export_custom-translations.%s", extensionEnum.getExtension()));

        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    @RequestMapping(value = "export/json", method = RequestMethod.POST)
    @ResponseBody
    public void exportCustomTranslationsToJson(HttpServletResponse response,
                                                @RequestBody List<CustomTranslationDto> translationsToExport) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        List<String> locales = translationService.getLocales();

        List<CustomTranslationDto> allCustomTranslations = new ArrayList<>();
        for (String locale : locales) {
            allCustomTranslations.addAll(translationProvider.getCustomTranslations(Locale.forLanguageTag(locale)));
        }

        // A local mapper is used only to build and print the tree, so the output does not depend
        // on how any application-wide mapper is configured.
        ObjectMapper objectMapper = new ObjectMapper();
        List<ObjectNode> translationNodes = new ArrayList<ObjectNode>();

        for(CustomTranslationDto translation : translationsToExport) {
            ObjectNode translationNode = objectMapper.createObjectNode();
            // Each object carries source, key and one value_<locale> field per locale, e.g.
            // {"source":"custom-messages","key":"a.b","value_en":"Hi","value_pl":""} when only en
            // has an entry for a.b.
            translationNode.put("source", "custom-messages");
            translationNode.put("key", translation.getKey());
            for (String locale : locales) {
                translationNode.put("value_" + locale, getTranslatedValueForLocale(allCustomTranslations, translation, locale));
            }
            translationNodes.add(translationNode);
        }

        String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(translationNodes);

        response.setContentType("application/json");
        response.setHeader("Content-Disposition", "attachment; filename=export_custom-translations.json");

        // The JSON text is encoded as UTF-8 explicitly rather than through the response's
        // character encoding, then flushed so the bytes are sent before the method returns.
        response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        response.getOutputStream().flush();
    }

    // Key must match exactly and locale ignoring case; the first match wins and "" is returned
    // when none exists. Example: with entries (a.b, "EN", "Hi") and (a.b, "pl", "Hej"), key a.b
    // with locale "en" yields "Hi", while locale "de" yields "".
    private String getTranslatedValueForLocale(List<CustomTranslationDto> customTranslations, CustomTranslationDto translationToExport, String locale) {
        return customTranslations
                .stream()
                .filter(customTranslation -> customTranslation.getKey().equals(translationToExport.getKey()) &&
                        customTranslation.getLocale().equalsIgnoreCase(locale))
                .map(CustomTranslationDto::getValue)
                .findFirst()
                .orElse("");
    }

    @RequestMapping(value = "import/excel", method = RequestMethod.POST)
    @ResponseBody
    public ImportTranslationsResult importCustomTranslationsFromExcel(HttpServletRequest request,
                                                                      @RequestBody byte[] excelFileData) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // The builder is typed and the format and type params are set before the import, so a
        // failure can still be audited with them.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_IMPORT_TRANSLATIONS);
        Map<String, Object> auditParams = new HashMap<String, Object>();
        auditParams.put("fileFormat", "Excel");
        auditParams.put("translationType", TranslationType.CUSTOM.name());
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
    public ImportTranslationsResult importCustomTranslationsFromJson(HttpServletRequest request,
                                                                      @RequestBody JsonNode jsonData) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // Same flow as the Excel import, with the already-parsed JSON body passed to the service
        // as it is.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_IMPORT_TRANSLATIONS);
        Map<String, Object> auditParams = new HashMap<String, Object>();
        auditParams.put("fileFormat", "JSON");
        auditParams.put("translationType", TranslationType.CUSTOM.name());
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
