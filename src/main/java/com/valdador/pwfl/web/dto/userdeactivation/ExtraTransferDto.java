package com.valdador.pwfl.web.dto.userdeactivation;

import lombok.Getter;
import lombok.Setter;

/**
 * An extra transfer in a user-deactivation request: what is handed over (id) and the name of the user who takes it
 * (value).
 */
@Getter
@Setter
public class ExtraTransferDto {

	private String id;
	private String value;
}
