package com.valdador.pwfl.administration.email.configuration;

import javax.mail.Message;

/**
 * How the copy recipients of a configuration receive each message.
 */
public enum EmailRecipientType {
	TO(Message.RecipientType.TO), CC(Message.RecipientType.CC), BCC(Message.RecipientType.BCC);

	private final Message.RecipientType recipientType;

	EmailRecipientType(Message.RecipientType recipientType) {
		this.recipientType = recipientType;
	}

	public Message.RecipientType getRecipientType() {
		return recipientType;
	}
}
