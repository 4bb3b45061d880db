package com.valdador.pwfl.audit.detailName;

import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.audit.AuditParam;
import com.valdador.pwfl.audit.detail.AuditDetails;
import com.valdador.pwfl.audit.util.AuditTypes;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * A short readable name of an audit entry: its translated type and, for the program's own audit types, the first
 * detail of the entry (which the formatters put first: the process, document class, view ...), e.g.
 * "Open activity: Invoice approval".
 */
@Service
public class AuditDetailNameService {

	private static final Logger log = LoggerFactory.getLogger(AuditDetailNameService.class);

	public String getAuditDetailName(AuditDtoCore audit) {
		String typeName = AuditTypes.getTranslatedAuditType(audit.getAuditType());
		String detail = getFirstDetail(audit);
		return StringUtils.isNotBlank(detail) ? typeName + ": " + detail : typeName;
	}

	private String getFirstDetail(AuditDtoCore audit) {
		AuditTypes type = AuditTypes.getByName(audit.getAuditType());
		if (type == null || StringUtils.isBlank(audit.getAuditParams())) {
			return null;
		}
		try {
			for (AuditParam param : new AuditDetails(type).decompose(audit.getAuditParams())) {
				if (StringUtils.isNotBlank(param.getParamValue())) {
					return param.getParamValue();
				}
			}
		} catch (Exception e) {
			log.debug("Cannot read the details of audit {}: {}", audit.getId(), e.getMessage());
		}
		return null;
	}
}
