package com.valdador.pwfl.administration.email;

import lombok.Builder;
import lombok.Getter;

/**
 * A message to send: recipients (separated by "," or ";"), subject, content (HTML or plain text), and whether it
 * is a test message (sent at once, never buffered).
 */
@Getter
@Builder
public class EmailMessage {

	private final String recipient;
	private final String subject;
	private final String content;
	private final boolean isHtml;
	private final boolean test;
	private final EmailInfo emailInfo;
}
