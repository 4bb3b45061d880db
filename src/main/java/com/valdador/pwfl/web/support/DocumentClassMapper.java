package com.valdador.pwfl.web.support;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.CipherAlgorithm;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.ExpirationType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.archive.CipherAlgorithmDto;
import com.valdador.pwfl.web.dto.archive.CreateDocumentClassDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassDto;
import com.valdador.pwfl.web.dto.archive.ExpirationTypeDto;
import com.valdador.pwfl.web.dto.archive.ReadDocumentClassDto;
import com.valdador.pwfl.web.dto.archive.UpdateDocumentClassDto;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DocumentClassMapper {

    private static final Logger log = LoggerFactory.getLogger(DocumentClassMapper.class);

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private ArchiveStorageService archiveStorageService;

    @Autowired
    private DirectoryMapper directoryMapper;

    @Autowired
    private DocumentClassAssociationService documentClassAssociationService;

    /**
     * Builds a new, unsaved document class from the create form; the name must be non-null because
     * it is trimmed directly.
     */
    public DocumentClass toEntity(CreateDocumentClassDto createDocumentClassDto) {
        DocumentClass documentClass = new DocumentClass();
        documentClass.setName(createDocumentClassDto.getName().trim());

        String description = createDocumentClassDto.getDescription() != null ? createDocumentClassDto.getDescription().trim() : "";
        documentClass.setDescription(description);
        if (createDocumentClassDto.getMaxFileSizeMb() != null) {
            documentClass.setMaxFileSize(createDocumentClassDto.getMaxFileSizeMb() * 1024L);
        }
        ExpirationType expirationType = createDocumentClassDto.getExpirationType();
        // Expiration is kept only when a type is chosen and the expiration text is non-blank.
        // Otherwise the pair is reset to type "on" with an empty expiration, so a type chosen
        // without text is dropped.
        if (expirationType != null && !StringUtils.isBlank(createDocumentClassDto.getExpiration())) {
            documentClass.setExpirationType(expirationType.getValue());
            documentClass.setExpiration(createDocumentClassDto.getExpiration());
        } else {
            documentClass.setExpirationType("on");
            documentClass.setExpiration("");
        }
        // This check runs before the storage lookup, so a missing id fails with a localized
        // message instead of a lookup by null.
        if (createDocumentClassDto.getDirectoryId() == null) {
            throw new ServiceException(MessageHelper.getMessage("Nie_wybrano_katalogu"));
        }
        Directory directory = archiveStorageService.getDirectory(createDocumentClassDto.getDirectoryId());
        if (directory == null) {
            throw new ServiceException(MessageHelper.getMessage("Nie_znaleziono_katalogu", createDocumentClassDto.getDirectoryId()));
        }
        documentClass.setDirectory(directory);
        documentClass.setIndexing(createDocumentClassDto.isIndexing());
        documentClass.setEncoding(createDocumentClassDto.isEncoding());
        documentClass.setCompressing(createDocumentClassDto.isCompressing());
        CipherAlgorithm cipherAlgorithm = createDocumentClassDto.getCipherAlgorithm();
        if (cipherAlgorithm != null && documentClass.isEncoding()) {
            documentClass.setCipherAlgorithm(cipherAlgorithm.name());
            documentClass.setKeyLength(createDocumentClassDto.getKeyLength());
        } else {
            documentClass.setCipherAlgorithm("");
            documentClass.setKeyLength(0L);
        }

        // On creation, a blank connection falls back to DocumentClass.DEFAULT_LOGICAL_CONNECTION.
        if (StringUtils.isNotBlank(createDocumentClassDto.getLogicalConnection())) {
            documentClass.setLogicalConnection(createDocumentClassDto.getLogicalConnection());
        } else {
            documentClass.setLogicalConnection(DocumentClass.DEFAULT_LOGICAL_CONNECTION);
        }
        documentClass.setIconName(createDocumentClassDto.getIconName());
        documentClass.setIconColor(createDocumentClassDto.getIconColor());

        return documentClass;
    }

    /**
     * Applies the update form to the stored class with the given id, changing the loaded instance
     * in place; an unknown id throws a ServiceException before any field is touched. Fields follow
     * the same rules as in the create mapping, except the logical connection.
     */
    public DocumentClass toEntity(UpdateDocumentClassDto updateDocumentClassDto, Long documentClassId) {
        DocumentClass documentClass = documentClassService.get(documentClassId);
        if (documentClass == null) {
            throw new ServiceException(MessageHelper.getMessage("Nie_znaleziono_klasy_dokumentow", documentClassId));
        }
        documentClass.setName(updateDocumentClassDto.getName().trim());

        String description = updateDocumentClassDto.getDescription() != null ? updateDocumentClassDto.getDescription().trim() : "";
        documentClass.setDescription(description);
        // As on creation, a null size keeps the current stored size instead of clearing it.
        if (updateDocumentClassDto.getMaxFileSizeMb() != null) {
            documentClass.setMaxFileSize(updateDocumentClassDto.getMaxFileSizeMb() * 1024L);
        }
        ExpirationType expirationType = updateDocumentClassDto.getExpirationType();
        if (expirationType != null && !StringUtils.isBlank(updateDocumentClassDto.getExpiration())) {
            documentClass.setExpirationType(expirationType.getValue());
            documentClass.setExpiration(updateDocumentClassDto.getExpiration());
        } else {
            documentClass.setExpirationType("on");
            documentClass.setExpiration("");
        }
        if (updateDocumentClassDto.getDirectoryId() == null) {
            throw new ServiceException(MessageHelper.getMessage("Nie_wybrano_katalogu"));
        }
        Directory directory = archiveStorageService.getDirectory(updateDocumentClassDto.getDirectoryId());
        if (directory == null) {
            throw new ServiceException(MessageHelper.getMessage("Nie_znaleziono_katalogu", updateDocumentClassDto.getDirectoryId()));
        }
        documentClass.setDirectory(directory);
        documentClass.setIndexing(updateDocumentClassDto.isIndexing());
        documentClass.setEncoding(updateDocumentClassDto.isEncoding());
        documentClass.setCompressing(updateDocumentClassDto.isCompressing());
        CipherAlgorithm cipherAlgorithm = updateDocumentClassDto.getCipherAlgorithm();
        if (cipherAlgorithm != null && documentClass.isEncoding()) {
            documentClass.setCipherAlgorithm(cipherAlgorithm.name());
            documentClass.setKeyLength(updateDocumentClassDto.getKeyLength());
        } else {
            documentClass.setCipherAlgorithm("");
            documentClass.setKeyLength(0L);
        }
        // Unlike creation, a blank connection leaves the stored value unchanged instead of
        // resetting it to the default.
        if (StringUtils.isNotBlank(updateDocumentClassDto.getLogicalConnection())) {
            documentClass.setLogicalConnection(updateDocumentClassDto.getLogicalConnection());
        }
        // Icon name and color are always overwritten, so a null in the form clears them.
        documentClass.setIconName(updateDocumentClassDto.getIconName());
        documentClass.setIconColor(updateDocumentClassDto.getIconColor());


        return documentClass;
    }

    /**
     * Prepares the full edit view of a class. Any attached directory is fetched again by id from
     * the storage service, with "rootDir" and "device" passed along, before DirectoryMapper
     * converts it; without a directory the DTO gets null.
     */
    public DocumentClassDto toDocumentClassDto(DocumentClass documentClass) {
        Directory directory = documentClass.getDirectory();
        if (directory != null) {
            directory = archiveStorageService.getDirectory(directory.getId(), "rootDir", "device");
        }

        // Stored strings are matched case-insensitively, against ExpirationType values here and
        // CipherAlgorithm constant names on the next line. The first match wins, and no match puts
        // null in the DTO, as happens for the empty algorithm stored when encoding is off.
        Optional<ExpirationType> expirationType = Arrays.stream(ExpirationType.values()).filter(type -> type.getValue().equalsIgnoreCase(documentClass.getExpirationType())).findFirst();
        Optional<CipherAlgorithm> cipherAlgorithm = Arrays.stream(CipherAlgorithm.values()).filter(type -> type.name().equalsIgnoreCase(documentClass.getCipherAlgorithm())).findFirst();

        return DocumentClassDto.builder()
                .id(documentClass.getId())
                .name(documentClass.getName())
                .description(documentClass.getDescription())
                .maxFileSizeMb(documentClass.getMaxFileSize() != null ? documentClass.getMaxFileSize() / 1024 : null)
                .expirationType(expirationType.map(ExpirationTypeDto::from).orElse(null))
                .expiration(documentClass.getExpiration())
                .directory(directory != null ? directoryMapper.fromEntity(directory) : null)
                .indexing(documentClass.isIndexing())
                .encoding(documentClass.isEncoding())
                .cipherAlgorithm(cipherAlgorithm.map(CipherAlgorithmDto::from).orElse(null))
                .keyLength(documentClass.getKeyLength())
                .compressing(documentClass.isCompressing())
                .logicalConnection(documentClass.getLogicalConnection())
                .iconName(documentClass.getIconName())
                .iconColor(documentClass.getIconColor())
                .build();

    }

    /**
     * Builds the read view with translated texts, falling back to a service lookup by class id
     * when the entity's own translation is blank.
     */
    public ReadDocumentClassDto toReadDocumentClassDto(DocumentClass documentClass) {
        String translatedName = StringUtils.isNotBlank(documentClass.getTranslatedName()) ? documentClass.getTranslatedName() : documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME);
        String translatedDescription = StringUtils.isNotBlank(documentClass.getTranslatedDescription()) ? documentClass.getTranslatedDescription() : documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.DESCRIPTION);

        // Each association returned for this parent is turned into the translated name of its
        // child class, kept in the order the association service returns them.
        List<String> childAssociatedClassesNames = documentClassAssociationService.getDocClassAssociationsForParentDocClass(documentClass.getId()).stream()
                .map(documentClassAssociation -> documentClassService.getDocumentClassTranslation(documentClassAssociation.getChildClass().getId(), TranslatedFieldType.NAME))
                .collect(Collectors.toList());

        return ReadDocumentClassDto.builder()
                .id(documentClass.getId())
                .name(documentClass.getName())
                .translatedName(translatedName)
                .description(documentClass.getDescription())
                .translatedDescription(translatedDescription)
                .orderId(documentClass.getOrderId())
                .iconName(documentClass.getIconName())
                .iconColor(documentClass.getIconColor())
                .childAssociatedClassesNames(childAssociatedClassesNames)
                .build();
    }
}
