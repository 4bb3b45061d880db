/*
 * Immutable request body for creating a document class, which Jackson deserializes through the
 * Lombok builder so every field is set once at build time and read through getters.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.CipherAlgorithm;
import com.valdador.pwfl.archive.ExpirationType;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.Value;
import lombok.experimental.FieldDefaults;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
public class CreateDocumentClassDto {
	private final String name;
	private final String description;
	private final Long maxFileSizeMb;
	private final ExpirationType expirationType;
	private final String expiration;
	private final Long directoryId;
	/**
	 * Primitive flags: a JSON body that omits them yields false, whereas omitted boxed fields stay
	 * null.
	 */
	private final boolean indexing;
	private final boolean encoding;
	private final CipherAlgorithm cipherAlgorithm;
	private final Long keyLength;
	private final boolean compressing;
	private final String logicalConnection;
	private final String iconName;
	private final String iconColor;
}
