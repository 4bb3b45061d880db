package com.valdador.pwfl.web.support;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.archive.ActionSourceDto;
import com.valdador.pwfl.web.dto.archive.ActionTypeDto;
import com.valdador.pwfl.web.dto.archive.ActionValueDto;
import com.valdador.pwfl.web.dto.archive.CreateDocumentClassActionDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassActionDto;
import com.valdador.pwfl.web.dto.archive.ReadDocumentClassDto;
import com.valdador.pwfl.web.dto.archive.UpdateDocumentClassActionDto;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentClassActionMapper {

    private final ProcessService processService;
    private final DocumentClassService documentClassService;
    private final DocumentClassMapper documentClassMapper;
    private final MessageHelperBean messageHelper;

    /**
     * Builds a new, unsaved action with no id and no document class. Assert.notNull throws
     * IllegalArgumentException with the localized message if name, source, type or value is null.
     * invokeForNewVersion and mappings are not checked. The name is trimmed before it is stored,
     * and null mappings become an empty value2 string.
     */
    public DocumentClassAction toEntity(CreateDocumentClassActionDto createDocClassActionDto) {
        DocumentClassAction documentClassAction = new DocumentClassAction();

        String errorMessage = messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste");

        Assert.notNull(createDocClassActionDto.getName(), errorMessage);
        Assert.notNull(createDocClassActionDto.getSource(), errorMessage);
        Assert.notNull(createDocClassActionDto.getType(), errorMessage);
        Assert.notNull(createDocClassActionDto.getValue(), errorMessage);

        documentClassAction.setName(createDocClassActionDto.getName().trim());
        documentClassAction.setSource(createDocClassActionDto.getSource().getValue());
        documentClassAction.setInvokeForNewVersion(createDocClassActionDto.getInvokeForNewVersion());
        documentClassAction.setType(createDocClassActionDto.getType().getValue());
        documentClassAction.setValue(createDocClassActionDto.getValue().getValue());

        documentClassAction.setValue2(joinMappings(createDocClassActionDto.getMappings()));

        return documentClassAction;
    }

    /**
     * Same checks and copying as the create overload, plus the id and the owning document class.
     * The class is loaded by documentClassId, and the Assert throws with the id in the message
     * when the service returns null.
     */
    public DocumentClassAction toEntity(UpdateDocumentClassActionDto updateDocClassActionDto) {
        DocumentClassAction documentClassAction = new DocumentClassAction();

        String errorMessage = messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste");

        Assert.notNull(updateDocClassActionDto.getName(), errorMessage);
        Assert.notNull(updateDocClassActionDto.getSource(), errorMessage);
        Assert.notNull(updateDocClassActionDto.getType(), errorMessage);
        Assert.notNull(updateDocClassActionDto.getValue(), errorMessage);
        DocumentClass documentClass = documentClassService.get(updateDocClassActionDto.getDocumentClassId());
        Assert.notNull(documentClass, messageHelper.getMessage("Nie_znaleziono_klasy_dokumentow", new Object[]{updateDocClassActionDto.getDocumentClassId()}));
        documentClassAction.setDocumentClass(documentClass);

        documentClassAction.setId(updateDocClassActionDto.getId());
        documentClassAction.setName(updateDocClassActionDto.getName().trim());
        documentClassAction.setSource(updateDocClassActionDto.getSource().getValue());
        documentClassAction.setInvokeForNewVersion(updateDocClassActionDto.getInvokeForNewVersion());
        documentClassAction.setType(updateDocClassActionDto.getType().getValue());
        documentClassAction.setValue(updateDocClassActionDto.getValue().getValue());

        documentClassAction.setValue2(joinMappings(updateDocClassActionDto.getMappings()));

        return documentClassAction;
    }

    /**
     * mappings and translatedMappings stay null when value2 is blank. translatedMappings is also
     * null when the action's value names no process definition the package manager knows. The
     * entity's value is passed on as that process definition id.
     */
    public DocumentClassActionDto toDocumentClassActionDto(DocumentClassAction entity) {
        Map<Long, String> mappings = null;
        Map<String, String> translatedMappings = null;

        if (StringUtils.isNotBlank(entity.getValue2())) {
            mappings = prepareActionMappings(entity.getValue2());
            translatedMappings = mappings != null ? getTranslatedActionMappings(mappings, entity.getValue()) : null;
        }

        // An unknown source string throws IllegalArgumentException, while an unknown type string
        // below throws ServiceException instead. Callers that catch one of them will not catch the
        // other.
        DocumentEventTypes documentEventType = Arrays.stream(DocumentEventTypes.values())
                .filter(type -> type.value.equals(entity.getSource())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(messageHelper.getMessage("Nieobslugiwany_typ_zdarzenia")));

        DocumentHandlerTypes documentHandlerType = Arrays.stream(DocumentHandlerTypes.values())
                .filter(handlerType -> handlerType.value.equals(entity.getType()))
                .findFirst()
                .orElseThrow(() -> new ServiceException(
                        messageHelper.getMessage("Nieprawidlowa_nazwa_typu_akcji", new Object[]{entity.getType()})));

        // An action without a document class yields a DTO whose documentClass is null rather than
        // failing.
        ReadDocumentClassDto documentClassDto = entity.getDocumentClass() != null ? documentClassMapper.toReadDocumentClassDto(entity.getDocumentClass()) : null;

        return DocumentClassActionDto.builder().id(entity.getId()).name(entity.getName())
                .source(toActionSourceDto(documentEventType)).invokeForNewVersion(entity.getInvokeForNewVersion())
                .type(toActionTypeDto(documentHandlerType)).value(toActionValueDto(entity)).mappings(mappings)
                .translatedMappings(translatedMappings).documentClass(documentClassDto).build();
    }

    /**
     * Renders each entry as "key -> value;" with no separator between entries, so
     * {"Amount":"Total"} gives "Amount -> Total;". Entries appear in the map's iteration order.
     * Null or empty input gives "".
     */
    public String getFormattedMappings(Map<String, String> translatedMappings) {
        if (translatedMappings == null || translatedMappings.isEmpty()) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();

        translatedMappings.entrySet().forEach(entry -> {
            stringBuilder.append(String.format("%s -> %s;", entry.getKey(), entry.getValue()));
        });

        return stringBuilder.toString();
    }

    /**
     * The display name is the message looked up under the event's raw value. Each of its allowed
     * handler types is mapped into an ActionTypeDto, so the client receives the valid type choices
     * together with the source.
     */
    public com.valdador.pwfl.web.dto.archive.ActionSourceDto toActionSourceDto(DocumentEventTypes documentEventType) {
        List<ActionTypeDto> allowedActionTypes = documentEventType.allowedActionTypes.stream().map(this::toActionTypeDto)
                .collect(Collectors.toList());
        return ActionSourceDto.builder().name(messageHelper.getMessage(documentEventType.value)).value(documentEventType)
                .allowedActionTypes(allowedActionTypes).build();
    }

    private ActionTypeDto toActionTypeDto(DocumentHandlerTypes documentHandlerType) {
        return ActionTypeDto.builder().name(messageHelper.getMessage(documentHandlerType.messageKey))
                .value(documentHandlerType).build();
    }

    /**
     * For every handler type except RUN_SCRIPT, the value is treated as a process definition id.
     * The displayed name becomes the translated process name when a matching process type exists
     * among getAllProcessTypes(false). Otherwise, and always for scripts, the name is the raw
     * value. The value field always keeps the raw string.
     */
    private ActionValueDto toActionValueDto(DocumentClassAction entity) {
        String value = entity.getValue();
        if (!entity.getHandlerType().equals(DocumentHandlerTypes.RUN_SCRIPT)) {
            Optional<ProcessType> processType = processService.getAllProcessTypes(false).stream()
                    .filter(procType -> procType.getProcessDefId().equals(entity.getValue())).findFirst();
            if (processType.isPresent()) {
                I18Nxpdl i18Nxpdl = new I18Nxpdl();
                value = i18Nxpdl.getString(
                        XpdlKey.forPackage(processType.get().getPackageId()).forProcess(processType.get().getProcessDefId()).getKey());
            }
        }
        return ActionValueDto.builder().name(value).value(entity.getValue()).build();
    }

    // Parses "indexId=dataFieldId&indexId=dataFieldId..." into a map
    private Map<Long, String> prepareActionMappings(String mappings) {
        // Example: "3=amount&7=client" becomes {3="amount", 7="client"}. Each pair splits at its
        // first "=", so a value may itself contain "=". A pair without "=" or with a non-numeric
        // key throws. A repeated key keeps the last value.
        if (StringUtils.isBlank(mappings)) {
            return null;
        }
        Map<Long, String> result = new HashMap<>();
        Arrays.stream(mappings.split("&")).forEach(mapping -> {
            Long key = Long.valueOf(mapping.substring(0, mapping.indexOf("=")));
            String value = mapping.substring(mapping.indexOf("=") + 1);
            result.put(key, value);
        });
        return result;
    }

    /**
     * Returns null when no package or no process matches processDefId, so the caller shows
     * untranslated mappings only.
     */
    private Map<String, String> getTranslatedActionMappings(Map<Long, String> mappings, String processDefId) {
        org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(processDefId);
        if (pack == null) {
            return null;
        }
        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);
        if (workflowProcess == null) {
            return null;
        }
        I18Nxpdl i18Nxpdl = new I18Nxpdl();

        // Keys become the XML-escaped translated index names. Values become the translated data
        // field labels, or "" when the process has no data field with the stored id.
        // Collectors.toMap throws IllegalStateException if two indexes translate to the same name.
        return mappings.entrySet().stream()
                .collect(Collectors.toMap(entry -> StringEscapeUtils.escapeXml(
                        documentClassService.getDocumentClassIndexTranslation(entry.getKey(), TranslatedFieldType.NAME)),
                        entry -> {
                            DataField dataField = workflowProcess.getDataField(entry.getValue());
                            return dataField != null ? i18Nxpdl.getString(
                                    XpdlKey.forPackage(pack.getId()).forProcess(processDefId).forDataField(dataField.getId()).getKey())
                                    : "";
                        }
                ));
    }

    /**
     * The inverse of prepareActionMappings: {"3":"amount"} gives "3=amount", pairs are joined with
     * "&", and null gives "". Keys must be numeric strings, because the read path parses them with
     * Long.valueOf.
     */
    private String joinMappings(Map<String, String> mappings) {
        return mappings != null ? mappings.entrySet().stream().map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining("&")) : "";
    }

}
