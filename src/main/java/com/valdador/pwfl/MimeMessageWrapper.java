/*
 * Bundles a MimeMessage with the email configuration used to send it, optional extra EmailInfo and
 * a test flag. Lombok generates accessors, a builder and both constructors. toString renders a
 * one-line summary of sender, subject, TO/CC/BCC recipients and configuration name and id for
 * logging.
 */
package com.valdador.pwfl;

import com.valdador.pwfl.administration.email.EmailInfo;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa która umożliwia przechowywanie wiadomości email wraz z informacjami o
 * konfiguracji i innych atrebutach
 *
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MimeMessageWrapper {
	private static final Logger log = LoggerFactory.getLogger(MimeMessageWrapper.class);

	private MimeMessage message;
	private EmailConfiguration emailConfiguration;
	private EmailInfo emailInfo;
	private boolean test;

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		try {
			builder.append("From: ")
					.append(Stream.of(message.getFrom()).map(Address::toString).collect(Collectors.toList()));
			builder.append(", Subject: ")
					.append(message.getSubject());
			builder.append(", Recipients: ")
					.append(getRecipients(Message.RecipientType.TO));
			builder.append(", Copy recipients: ")
					.append(getRecipients(Message.RecipientType.CC));
			builder.append(", Hidden copy recipients: ")
					.append(getRecipients(Message.RecipientType.BCC));
			builder.append(", Konfiguracja email: ( nazwa: ")
					.append(emailConfiguration.getName());
			builder.append(", id: ")
					.append(emailConfiguration.getId());
			builder.append(" )");
			
			// emailInfo is optional and is appended only when present.
			if(emailInfo != null) {
				builder.append(", Additional info: ");
				builder.append(emailInfo);
			}
		} catch (MessagingException e) {
			log.error("Błąd podczas tworzenia opisu wiadomości", e);
		}
		return builder.toString();
	}

	/**
	 * The message's array is read twice. A null array, meaning no recipients of that type, gives
	 * an empty list; otherwise each address is turned into a string.
	 */
	public List<String> getRecipients(Message.RecipientType recipientType) throws MessagingException {
		if(message.getRecipients(recipientType) == null) {
			return new ArrayList<>();
		}
		return Stream.of(message.getRecipients(recipientType)).map(Address::toString).collect(Collectors.toList());
	}

}
