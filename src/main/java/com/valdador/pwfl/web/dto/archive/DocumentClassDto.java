/*
 * Read-only settings of a document class, built only through the builder and exposed only by
 * getters, with nested DTOs for directory, expiration type and cipher algorithm.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Getter;

/**
 * The full settings of one document class, as the administration reads them.
 */
@Getter
@Builder
public class DocumentClassDto {
	private Long id;
	private String name;
	private String description;
	private Long maxFileSizeMb;
	private ExpirationTypeDto expirationType;
	private String expiration;
	private DirectoryDto directory;
	/**
	 * The boolean flags are primitives, so any not set on the builder are false.
	 */
	private boolean indexing;
	private boolean encoding;
	private CipherAlgorithmDto cipherAlgorithm;
	private Long keyLength;
	private boolean compressing;
	private String logicalConnection;
	private String iconName;
	private String iconColor;
}
