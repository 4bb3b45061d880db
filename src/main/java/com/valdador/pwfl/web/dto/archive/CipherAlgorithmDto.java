/*
 * Describes one cipher algorithm for the web layer: the static factory puts the archive
 * algorithm's name() and its allowed key lengths into a builder-made instance.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.CipherAlgorithm;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class CipherAlgorithmDto {
	private String name;
	private List<Long> allowedKeyLengths;
	
	public static CipherAlgorithmDto from(CipherAlgorithm cipherAlgorithm) {
		return CipherAlgorithmDto.builder()
			.name(cipherAlgorithm.name())
			.allowedKeyLengths(cipherAlgorithm.getAllowedKeyLengths())
		.build();
	}
}
