package com.valdador.pwfl.audit.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An audit as AuditFinder hands it out: its type (and translated name), times, result, origin and details.
 */
@Getter
@Setter
public class AuditDto {

	private String type;
	private String translatedName;
	private Date started;
	private Date stopped;
	private long duration;
	private boolean success;
	private String ipAddress;
	private String thread;
	private String userName;
	private List<AuditDetailDto> auditDetails = new ArrayList<>();
}
