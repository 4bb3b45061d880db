/*
 * Converts a LinkConnection entity into a flat DTO holding its id and DTO forms of its link, link
 * index, document class and document class index. Each related object is converted only when
 * present, otherwise its field stays null; the document class index goes through a mapper bean
 * fetched from the Spring context instead of a static factory.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkDto;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.workflow.summary.DocumentClassDto;
import com.valdador.pwfl.web.support.DocumentClassIndexMapper;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class LinkConnectionDto {
	
	private Long id;
	private LinkDto linkDto;
	private BasicLinkIndexDto linkIndexDto;
	private DocumentClassDto documentClassDto;
	private DocumentClassIndexDto documentClassIndexDto;

	public static LinkConnectionDto fromEntity(LinkConnection linkConnection) {
		Link link = linkConnection.getLink();
		LinkIndex linkIndex = linkConnection.getLinkIndex();
		DocumentClass documentClass = linkConnection.getDocumentClass();
		DocumentClassIndex documentClassIndex = linkConnection.getDocumentClassIndex();
		DocumentClassIndexMapper documentClassIndexMapper = SpringContext.getBean(DocumentClassIndexMapper.class);

		// Any of the four nested DTOs may be null, so consumers must check each one before use.
		return builder()
				.id(linkConnection.getId())
				.linkDto(link != null
						? LinkDto.fromEntity(link)
						: null)
				.linkIndexDto(linkIndex != null
						? BasicLinkIndexDto.fromEntity(linkIndex)
						: null)
				.documentClassDto(documentClass != null 
						? DocumentClassDto.fromEntity(documentClass) 
						: null)
				.documentClassIndexDto(documentClassIndex != null 
						? documentClassIndexMapper.toDocumentClassIndexDto(documentClassIndex)
						: null)
				.build();
	}
}
