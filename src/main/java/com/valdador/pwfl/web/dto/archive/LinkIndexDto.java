/*
 * Carries a link index between the entity and web layers, with a static factory in each direction
 * that reaches the link service through ServiceFactory. Reading an entity adds a translated name
 * looked up by index id; writing back loads the owning link by id and trims the text fields, and
 * the raw values string can be split into separate options.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LinkIndexDto {

	private Long id;
	private Long linkId;
	private String indexName;
	private String translatedIndexName;
	private String indexDescription;
	private String indexType;
	private String indexTypeName;
	private String indexValues;
	private Long indexOrder;

	public String[] getValues() {
		if (indexValues == null) {
			return new String[0];
		}
		// Newlines are tried first, and only if that gives at most one piece is the string split
		// on commas, so "a,b" gives [a, b] but "a\nb,c" gives [a, "b,c"]; an empty string yields
		// one empty element.
		String[] values = indexValues.split("\n");
		if (values.length <= 1) {
			values = indexValues.split(",");
		}
		return values;
	}

	public static LinkIndexDto from(LinkIndex linkIndex) {
		LinkService linkService = ServiceFactory.getLinkService();
		return builder()
				.id(linkIndex.getId())
				.linkId(linkIndex.getLink().getId())
				.indexName(linkIndex.getName())
				.translatedIndexName(linkService
						.getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.NAME))
				.indexDescription(StringUtils.defaultString(linkIndex.getDescription()))
				.indexType(linkIndex.getType())
				.indexTypeName(linkIndex.getIndexTypeName())
				.indexValues(linkIndex.getValues())
				.indexOrder(linkIndex.getOrder())
				.build();
	}

	/**
	 * Name, description and values must be non-null because each is trimmed; the owning link comes
	 * from the linkId argument, not the DTO's own linkId field.
	 */
	public static LinkIndex toEntity(LinkIndexDto dto, Long linkId) {
		LinkService linkService = ServiceFactory.getLinkService();
		return LinkIndex.builder()
				.id(dto.getId())
				.link(linkService.getLink(linkId))
				.name(dto.getIndexName().trim())
				.description(dto.getIndexDescription().trim())
				.type(dto.getIndexType())
				.values(dto.getIndexValues().trim())
				.order(dto.getIndexOrder())
				.build();
	}
}
