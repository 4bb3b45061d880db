/*
 * Describes how one link is associated with one document class: the ids and translated names of
 * both, plus the associated index entries. The static from factory fills it from the two entities
 * and a list of connections, looking up translated names through LinkService and
 * DocumentClassService. The no-argument constructor and setters let it also be built and filled as
 * a plain bean.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.ServiceFactory;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;

public class LinkAssociationDto {

    private Long linkId;
    private String linkTranslatedName;
    private Long documentClassId;
    private String documentClassTranslatedName;
    private List<AssociatedIndexesDto> associatedIndexes;


    /**
     * Ids are read straight from link and documentClass, so neither may be null. Translated names
     * are requested with the NAME field type. The builder leaves associatedIndexes null, and it is
     * set only afterwards from the connections.
     */
    public static LinkAssociationDto from(List<LinkConnection> linkConnections, Link link, DocumentClass documentClass) {
        LinkService linkService = ServiceFactory.getLinkService();
        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        LinkAssociationDto linkAssociationDto = LinkAssociationDto.builder()
                .linkId(link.getId())
                .linkTranslatedName(linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME))
                .documentClassId(documentClass.getId())
                .documentClassTranslatedName(documentClassService.getDocumentClassTranslation(
                        documentClass.getId(), TranslatedFieldType.NAME))
                .build();

        // Each LinkConnection becomes one AssociatedIndexesDto, sorted ascending by its
        // parentIndexOrder property through DtoComparator. An empty connection list yields an
        // empty list rather than null.
        List<AssociatedIndexesDto> associatedIndexesDtos = linkConnections.stream()
                .map(AssociatedIndexesDto::fromLinkConnection)
                .sorted(DtoComparator.of(AssociatedIndexesDto.class, "parentIndexOrder", SortDirection.ASC))
                .collect(Collectors.toList());

        linkAssociationDto.setAssociatedIndexes(associatedIndexesDtos);
        return linkAssociationDto;
    }

    @Builder
    @ConstructorProperties({"linkId", "linkTranslatedName",
            "documentClassId", "documentClassTranslatedName",
            "associatedIndexes"})
    public LinkAssociationDto(final Long linkId, final String linkTranslatedName,
            final Long documentClassId, final String documentClassTranslatedName,
            final List<AssociatedIndexesDto> associatedIndexes) {
        this.linkId = linkId;
        this.linkTranslatedName = linkTranslatedName;
        this.documentClassId = documentClassId;
        this.documentClassTranslatedName = documentClassTranslatedName;
        this.associatedIndexes = associatedIndexes;
    }

    /**
     * Leaves every field null, so the fields are expected to be filled through the setters.
     */
    public LinkAssociationDto() {
    }

    public Long getLinkId() {
        return this.linkId;
    }

    public String getLinkTranslatedName() {
        return this.linkTranslatedName;
    }

    public Long getDocumentClassId() {
        return this.documentClassId;
    }

    public String getDocumentClassTranslatedName() {
        return this.documentClassTranslatedName;
    }

    public List<AssociatedIndexesDto> getAssociatedIndexes() {
        return this.associatedIndexes;
    }

    public void setLinkId(final Long linkId) {
        this.linkId = linkId;
    }

    public void setLinkTranslatedName(final String linkTranslatedName) {
        this.linkTranslatedName = linkTranslatedName;
    }

    public void setDocumentClassId(final Long documentClassId) {
        this.documentClassId = documentClassId;
    }

    public void setDocumentClassTranslatedName(final String documentClassTranslatedName) {
        this.documentClassTranslatedName = documentClassTranslatedName;
    }

    public void setAssociatedIndexes(final List<AssociatedIndexesDto> associatedIndexes) {
        this.associatedIndexes = associatedIndexes;
    }
}
