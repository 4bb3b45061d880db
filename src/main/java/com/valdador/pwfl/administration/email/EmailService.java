/*
 * Builds a MIME message from an EmailMessage and a mail configuration and hands it to SMTP, either
 * at once or through a per-configuration queue. send queues a non-test message only while
 * startTimer has registered a timer for the configuration id; otherwise it calls deliver directly.
 * All timers run on one daemon thread, which calls flush to drain that configuration's queue, and
 * stopTimer cancels the timer and schedules one last flush. deliver builds the message, transport
 * connects with the login that matches the authentication method, and an OAuth2 login failure
 * triggers one token refresh and retry.
 */
package com.valdador.pwfl.administration.email;

import com.valdador.pwfl.MimeMessageWrapper;
import com.valdador.pwfl.administration.email.configuration.EmailAuthenticationMethod;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.oauth.OAuth2Service;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;

import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends messages through javax.mail to the SMTP server of a mail configuration (password or OAuth2 login, SSL or
 * STARTTLS, copy recipients). A configuration with a running buffer timer queues its messages; the timer sends the
 * queue every period seconds and tries a failed message again after tryAfter seconds, at most maxAttempts times.
 */
@Service
public class EmailService {

	private static final Logger log = LoggerFactory.getLogger(EmailService.class);

	@Autowired
	private OAuth2Service oAuth2Service;

	/**
	 * One thread runs every configuration's timer and every final flush, so flushes never overlap
	 * and a slow server delays the other queues. It is a daemon thread, so it does not keep the
	 * JVM alive.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "email-buffer");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Keyed by configuration id; the presence of a key alone makes send buffer.
	 */
	private final Map<Long, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();
	/**
	 * stopTimer leaves the queue in place, so items still waiting after the final flush stay there
	 * until a later timer for the same id drains them.
	 */
	private final Map<Long, Queue<Buffered>> buffers = new ConcurrentHashMap<>();

	/**
	 * attempts counts failed deliveries; notBefore is the epoch millisecond before which flush
	 * skips the item, and 0 means it is due at once.
	 */
	private static class Buffered {
		private final EmailMessage message;
		private final EmailConfiguration configuration;
		private int attempts;
		private long notBefore;

		Buffered(EmailMessage message, EmailConfiguration configuration) {
			this.message = message;
			this.configuration = configuration;
		}
	}

	public void send(EmailMessage message, EmailConfiguration configuration) throws MessagingException {
		// Messages for a configuration without an id are never buffered, since timers are keyed by
		// id.
		if (!message.isTest() && configuration.getId() != null && timers.containsKey(configuration.getId())) {
			buffers.computeIfAbsent(configuration.getId(), id -> new ConcurrentLinkedQueue<>())
					.add(new Buffered(message, configuration));
			return;
		}
		deliver(message, configuration);
	}

	public void startTimer(EmailConfiguration configuration) {
		// Cancels any timer already running for this id, which also queues a flush of what is
		// waiting, before the new one is scheduled.
		stopTimer(configuration);
		// A missing or non-positive period falls back to 60 seconds. The first flush runs one
		// period after start, and with a fixed delay each next period counts from the end of the
		// previous flush.
		long period = configuration.getPeriod() == null || configuration.getPeriod() <= 0 ? 60 : configuration.getPeriod();
		timers.put(configuration.getId(),
				timer.scheduleWithFixedDelay(() -> flush(configuration.getId()), period, period, TimeUnit.SECONDS));
	}

	/**
	 * Stops the buffer timer of the configuration and sends what is still queued.
	 */
	public void stopTimer(EmailConfiguration configuration) {
		ScheduledFuture<?> future = timers.remove(configuration.getId());
		if (future != null) {
			// Passing false lets a flush in progress finish; the extra flush runs on the same
			// thread, so it starts after that one.
			future.cancel(false);
			timer.execute(() -> flush(configuration.getId()));
		}
	}

	private void flush(Long configurationId) {
		Queue<Buffered> queue = buffers.get(configurationId);
		if (queue == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// Only the items present at the start are handled, so items put back for a retry are not
		// polled again in the same pass.
		int size = queue.size();
		for (int i = 0; i < size; i++) {
			Buffered buffered = queue.poll();
			if (buffered == null) {
				return;
			}
			// Not yet due: put back at the tail unchanged.
			if (buffered.notBefore > now) {
				queue.add(buffered);
				continue;
			}
			try {
				deliver(buffered.message, buffered.configuration);
			} catch (Exception e) {
				buffered.attempts++;
				Integer maxAttempts = buffered.configuration.getMaxAttempts();
				// Example: with maxAttempts 3 and tryAfter 30, the first and second failures
				// requeue the message for 30 seconds later, and the third logs and drops it. A
				// null maxAttempts retries without limit, and a null tryAfter makes the message
				// due at the next flush.
				if (maxAttempts == null || buffered.attempts < maxAttempts) {
					Integer tryAfter = buffered.configuration.getTryAfter();
					buffered.notBefore = now + TimeUnit.SECONDS.toMillis(tryAfter == null ? 0 : tryAfter);
					queue.add(buffered);
				} else {
					log.error("Message not sent after {} attempts: {}", buffered.attempts, buffered.message.getSubject(), e);
				}
			}
		}
	}

	private void deliver(EmailMessage message, EmailConfiguration configuration) throws MessagingException {
		// A new mail Session is built for each message from the configuration's current settings.
		Session session = Session.getInstance(properties(configuration));
		session.setDebug(Boolean.TRUE.equals(configuration.getDebug()));
		MimeMessage mimeMessage = new MimeMessage(session);
		// The sender is sourceAddress, or the account email when that is blank; when both are
		// blank no From is set here.
		String from = StringUtils.defaultIfBlank(configuration.getSourceAddress(), configuration.getEmail());
		if (StringUtils.isNotBlank(from)) {
			mimeMessage.setFrom(new InternetAddress(from));
		}
		mimeMessage.setRecipients(Message.RecipientType.TO, addresses(message.getRecipient()));
		if (Boolean.TRUE.equals(configuration.getSendCopy()) && StringUtils.isNotBlank(configuration.getSendCopyRecipients())) {
			// Copy recipients go as BCC unless a type is configured.
			Message.RecipientType copyType = configuration.getSendCopyRecipientsType() == null ? Message.RecipientType.BCC
					: configuration.getSendCopyRecipientsType().getRecipientType();
			mimeMessage.addRecipients(copyType, addresses(configuration.getSendCopyRecipients()));
		}
		mimeMessage.setSubject(message.getSubject(), "UTF-8");
		if (message.isHtml()) {
			mimeMessage.setContent(message.getContent(), "text/html; charset=UTF-8");
		} else {
			mimeMessage.setText(message.getContent(), "UTF-8");
		}
		mimeMessage.saveChanges();
		// Built only for the success log line at the end.
		MimeMessageWrapper wrapper = MimeMessageWrapper.builder().message(mimeMessage).emailConfiguration(configuration)
				.emailInfo(message.getEmailInfo()).test(message.isTest()).build();
		try {
			transport(session, mimeMessage, configuration);
		} catch (AuthenticationFailedException e) {
			OAuth2Connection connection = configuration.getOauth2Connection();
			// Only an OAuth2 configuration with a connection retries; any other login failure,
			// like any other MessagingException, goes to the caller, where flush counts it as a
			// failed attempt.
			if (configuration.getEmailAuthenticationMethod() != EmailAuthenticationMethod.OAUTH2 || connection == null) {
				throw e;
			}
			// the access token may have expired: refresh once and try again
			oAuth2Service.refreshConnection(connection);
			// A second failure is thrown; there is no further refresh.
			transport(session, mimeMessage, configuration);
		}
		log.info("Message sent: {}", wrapper);
	}

	private void transport(Session session, MimeMessage mimeMessage, EmailConfiguration configuration)
			throws MessagingException {
		try (Transport transport = session.getTransport("smtp")) {
			EmailAuthenticationMethod method = configuration.getEmailAuthenticationMethod();
			Integer port = configuration.getSmtpPortNumber();
			// With -1, javax.mail uses the port from mail.smtp.port or the protocol default.
			int smtpPort = port == null || port <= 0 ? -1 : port;
			if (method == EmailAuthenticationMethod.OAUTH2 && configuration.getOauth2Connection() != null) {
				OAuth2Connection connection = configuration.getOauth2Connection();
				// The login user is the connection's email, falling back to the configuration's
				// email, and the access token is passed as the password for XOAUTH2.
				String user = StringUtils.defaultIfBlank(connection.getEmail(), configuration.getEmail());
				transport.connect(configuration.getSmtpMailServer(), smtpPort, user, connection.getAccessToken());
			} else if (method == EmailAuthenticationMethod.PASSWORD || (method == null
					&& StringUtils.isNotBlank(configuration.getSmtpUser()))) {
				transport.connect(configuration.getSmtpMailServer(), smtpPort, configuration.getSmtpUser(),
						configuration.getDecryptedUserPassword());
			} else {
				transport.connect(configuration.getSmtpMailServer(), smtpPort, null, null);
			}
			// Sends to every TO and copy recipient set on the message.
			transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
		}
	}

	private Properties properties(EmailConfiguration configuration) {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", StringUtils.defaultString(configuration.getSmtpMailServer()));
		if (configuration.getSmtpPortNumber() != null && configuration.getSmtpPortNumber() > 0) {
			properties.put("mail.smtp.port", String.valueOf(configuration.getSmtpPortNumber()));
		}
		EmailAuthenticationMethod method = configuration.getEmailAuthenticationMethod();
		boolean auth = method == EmailAuthenticationMethod.PASSWORD || method == EmailAuthenticationMethod.OAUTH2
				|| (method == null && StringUtils.isNotBlank(configuration.getSmtpUser()));
		properties.put("mail.smtp.auth", String.valueOf(auth));
		if (method == EmailAuthenticationMethod.OAUTH2) {
			properties.put("mail.smtp.auth.mechanisms", "XOAUTH2");
		}
		properties.put("mail.smtp.ssl.enable", String.valueOf(Boolean.TRUE.equals(configuration.getUseSSL())));
		properties.put("mail.smtp.starttls.enable", String.valueOf(Boolean.TRUE.equals(configuration.getUseStartTLS())));
		if (configuration.getTimeout() != null && configuration.getTimeout() > 0) {
			// The configured timeout is in seconds and javax.mail expects milliseconds: 30 becomes
			// "30000" for connect, read and write.
			String millis = String.valueOf(TimeUnit.SECONDS.toMillis(configuration.getTimeout()));
			properties.put("mail.smtp.connectiontimeout", millis);
			properties.put("mail.smtp.timeout", millis);
			properties.put("mail.smtp.writetimeout", millis);
		}
		return properties;
	}

	private InternetAddress[] addresses(String recipients) throws MessagingException {
		// Semicolons become commas so both separators work; a null recipient text becomes empty
		// and parses to no addresses.
		return InternetAddress.parse(StringUtils.defaultString(recipients).replace(';', ','));
	}
}
