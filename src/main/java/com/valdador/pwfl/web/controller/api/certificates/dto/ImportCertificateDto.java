package com.valdador.pwfl.web.controller.api.certificates.dto;

import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Request to import the certificates staged under the uuid.
 */
@Getter
@Setter
@NoArgsConstructor
public class ImportCertificateDto {

	private UUID uuid;
}
