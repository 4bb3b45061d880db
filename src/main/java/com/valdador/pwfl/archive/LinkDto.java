/*
 * Builds the API view of a set from a Link entity. fromEntity looks up LinkService from the Spring
 * context, so it works only once that context is running. It makes two further lookups by id to
 * fill the translated name and description.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document set as the API reads and writes it.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LinkDto {
	private Long id;
	private String name;
	private String description;
	/**
	 * Filled from getLinkTranslation, which gives an empty string when no set has this id.
	 */
	private String translatedName;
	private String translatedDescription;
	private String iconName;
	private String iconColor;

	public static LinkDto fromEntity(Link link) {
		LinkService linkService = SpringContext.getBean(LinkService.class);
		return LinkDto.builder()
				.id(link.getId())
				.name(link.getName())
				.description(link.getDescription())
				.translatedName(linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME))
				.translatedDescription(linkService.getLinkTranslation(link.getId(), TranslatedFieldType.DESCRIPTION))
				.iconName(link.getIconName())
				.iconColor(link.getIconColor())
				.build();
	}
}
