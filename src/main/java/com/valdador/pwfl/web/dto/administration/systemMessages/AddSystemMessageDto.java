/*
 * Holds the input for a new system message and turns it into two forms: a SystemMessage entity
 * built field by field, and an ordered map of audit parameters describing what was submitted.
 */
package com.valdador.pwfl.web.dto.administration.systemMessages;

import com.valdador.pwfl.administration.systemMessage.SystemMessage;

import java.beans.ConstructorProperties;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "message", "startDate", "finishDate", "groupId", "enabled", "afterLogin" })))
public class AddSystemMessageDto {
	private String message;
	private Date startDate;
	private Date finishDate;
	private String groupId;
	private boolean enabled;
	private boolean afterLogin;

	// A null startDate becomes the current time, so the entity always has a start date; finishDate
	// and the other fields pass through unchanged, null included.
	public SystemMessage toEntity() {
		return SystemMessage.builder()
				.message(message)
				.startDate(startDate != null ? startDate : new Date())
				.finishDate(finishDate)
				.groupId(groupId)
				.enabled(enabled)
				.afterLogin(afterLogin)
				.build();
	}

	public Map<String, Object> getAuditParams() {
		// A new formatter per call, since SimpleDateFormat holds mutable state and must not be
		// shared across threads; it uses the JVM default time zone.
		SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Keys keep insertion order; null text and dates become empty strings, while both flags
		// stay Booleans.
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("SYSTEM_MESSAGE", Objects.toString(message, ""));
		params.put("SYSTEM_MESSAGE_START_DATE", startDate != null ? dateTimeFormatter.format(startDate) : "");
		params.put("SYSTEM_MESSAGE_FINISH_DATE", finishDate != null ? dateTimeFormatter.format(finishDate) : "");
		params.put("SYSTEM_MESSAGE_GROUP", Objects.toString(groupId, ""));
		params.put("SYSTEM_MESSAGE_ENABLED", enabled);
		params.put("SYSTEM_MESSAGE_AFTER_LOGIN", afterLogin);
		return params;
	}
}
