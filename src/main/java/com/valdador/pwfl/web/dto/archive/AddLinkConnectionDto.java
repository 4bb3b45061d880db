/*
 * Holds four Long ids, which are set only through the Lombok builder and read through the
 * generated getters.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class AddLinkConnectionDto {
    private Long linkId;
    private Long linkIndexId;
    private Long documentClassId;
    private Long documentClassIndexId;
}
