package com.valdador.pwfl.administration.email.configuration;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A mail configuration: the SMTP server and login through which messages go, the sender address, the optional
 * buffered sending (period, attempts, retry delay) and copy recipients. The password is kept encrypted.
 */
@Entity
@Table(name = "pm_email_configurations")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmailConfiguration {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name")
	private String name;

	@Column(name = "email")
	private String email;

	@Builder.Default
	@Column(name = "default_configuration")
	private Boolean defaultConfiguration = Boolean.FALSE;

	@Column(name = "mail_server")
	private String mailServer;

	@Column(name = "smtp_mail_server")
	private String smtpMailServer;

	@Column(name = "smtp_port_number")
	private Integer smtpPortNumber;

	@Column(name = "source_address")
	private String sourceAddress;

	/** Connection and read timeout in seconds; 0 means none. */
	@Column(name = "timeout")
	private Integer timeout;

	@Column(name = "mail_user")
	private String mailUser;

	@Builder.Default
	@Column(name = "use_ssl")
	private Boolean useSSL = Boolean.FALSE;

	@Builder.Default
	@Column(name = "use_starttls")
	private Boolean useStartTLS = Boolean.FALSE;

	@Column(name = "smtp_user")
	private String smtpUser;

	@Column(name = "user_password", length = 2000)
	private String encryptedUserPassword;

	@Builder.Default
	@Column(name = "debug")
	private Boolean debug = Boolean.FALSE;

	@Enumerated(EnumType.STRING)
	@Column(name = "authentication_method")
	private EmailAuthenticationMethod emailAuthenticationMethod;

	@ManyToOne
	@JoinColumn(name = "oauth2_connection_id")
	private OAuth2Connection oauth2Connection;

	@Builder.Default
	@Column(name = "buffered_sender")
	private Boolean bufferedSender = Boolean.FALSE;

	@Column(name = "max_attempts")
	private Integer maxAttempts;

	/** Buffered sending: seconds between two sendings of the buffer. */
	@Column(name = "period")
	private Integer period;

	/** Buffered sending: seconds before a failed message is tried again. */
	@Column(name = "try_after")
	private Integer tryAfter;

	@Column(name = "send_copy")
	private Boolean sendCopy;

	@Column(name = "send_copy_recipients", length = 2000)
	private String sendCopyRecipients;

	@Enumerated(EnumType.STRING)
	@Column(name = "send_copy_recipients_type")
	private EmailRecipientType sendCopyRecipientsType;

	/**
	 * The password in plain text; a value that cannot be decrypted (not encrypted yet) is returned as it is.
	 */
	public String getDecryptedUserPassword() {
		if (encryptedUserPassword == null || encryptedUserPassword.isEmpty()) {
			return encryptedUserPassword;
		}
		try {
			return TextCipher.decrypt(encryptedUserPassword);
		} catch (Exception e) {
			return encryptedUserPassword;
		}
	}
}
