/*
 * Serves the administration REST endpoints under /email/config for listing, reading, creating,
 * updating and deleting email configurations, and for test-sending a message with a configuration
 * that has not been saved. Every handler calls assertFullAdministrationRights before it reaches a
 * service. The create, update and delete handlers each build an audit record and store it as the
 * "audit" request attribute, a success on the normal path and a failure on every early return or
 * exception. Creating, updating or deleting also starts or stops the EmailService timer for
 * buffered sending, so the stored flag and the running timer change together.
 */
package com.valdador.pwfl.web.controller.api.administration.email;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.email.oauth.connection.ConnectionRefreshException;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.translation.TranslationService;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.web.dto.administration.email.EmailConfigurationDto;
import com.valdador.pwfl.web.dto.administration.email.TestResultDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/email/config")
public class EmailConfigurationController {

    /**
     * Only the test endpoint logs; the other handlers report failures through the audit attribute
     * and the rethrown exception.
     */
    private static final Logger log = LoggerFactory.getLogger(EmailConfigurationController.class);

    @Autowired
    private EmailConfigurationService emailConfigurationService;

    @Autowired
    private AuthorizationHelper authorizationHelper;

    @Autowired
    private TranslationService translationService;

    /**
     * Used for the buffered-sending timer (startTimer/stopTimer) and, in test, for sending a
     * message directly.
     */
    @Autowired
    private EmailService emailService;

    /**
     * Audit params come from the incoming DTO and are attached before the rights check, so a
     * failure audit recorded by the callback can already carry the requested values. The method
     * returns the DTO it received, and the id from save is used only to reload the entity for the
     * timer.
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.POST, value = "")
    public EmailConfigurationDto createNew(@RequestBody EmailConfigurationDto emailConfigurationDto, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_ADD_EMAIL_CONFIGURATION);

        auditBuilder.params(emailConfigAuditParamsBuilder(emailConfigurationDto).build());

        // The callback records a failure audit and does nothing else, so the rights check itself
        // decides whether the handler goes on.
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            // The timer gets the entity reloaded by id instead of the DTO's toEntity() result, so
            // it works on what save actually stored.
            Long id = emailConfigurationService.save(emailConfigurationDto.toEntity());
            if (emailConfigurationDto.isBufferSender()) {
                emailService.startTimer(emailConfigurationService.get(id));
            }
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return emailConfigurationDto;
        } catch (Exception exception) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw exception;
        }
    }

    /**
     * Passes "oauth2Connection" to the service, as getById and update also do, while delete and
     * the timer reloads call get without it.
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, value = "")
    public List<EmailConfigurationDto> getAll() {
        // The callback is empty because read-only endpoints record no audit.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        return emailConfigurationService.getAll("oauth2Connection")
                .stream()
                .map(EmailConfigurationDto::new)
                .collect(Collectors.toList());
    }

    /**
     * Returns 404 with no body when the service finds no configuration for the id, otherwise the
     * DTO with 200.
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, value = "/{id}")
    public ResponseEntity<EmailConfigurationDto> getById(@PathVariable long id) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        EmailConfiguration emailConfiguration = emailConfigurationService.get(id, "oauth2Connection");
        if (emailConfiguration == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(new EmailConfigurationDto(emailConfiguration), HttpStatus.OK);
    }

    /**
     * Reads the stored entity before calling update, so the audit change strings and the timer
     * decision compare against the stored values and not the submitted ones. The timer changes
     * only when the buffered flag or the period differs. For example, buffered true with period 60
     * changed to period 120 restarts it through startTimer, and buffered true changed to false
     * calls stopTimer.
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.PATCH, value = "")
    public ResponseEntity<?> update(@RequestBody EmailConfigurationDto emailConfigurationDto, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_UPDATE_EMAIL_CONFIGURATION);

        // Unlike createNew, no params are set before the rights check, so a failure audit from
        // this point has only its type.
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            EmailConfiguration emailConfiguration = emailConfigurationService.get(emailConfigurationDto.getId(), "oauth2Connection");
            // Returns 404 before any params are added, so that failure audit also carries no
            // configuration values.
            if (emailConfiguration == null) {
                request.setAttribute("audit", auditBuilder.buildFailure());
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }

            // Built from the loaded entity and the DTO, one "old;new" string per field.
            auditBuilder.params(emailConfigChangeAuditParamsBuilder(emailConfiguration, emailConfigurationDto).build());

            emailConfigurationService.update(emailConfigurationDto.toEntity());

            if (emailConfiguration.getBufferedSender() != emailConfigurationDto.isBufferSender() || emailConfiguration.getPeriod() != emailConfigurationDto.getPeriod()) {
                // Reloaded after update so the timer runs with the new period and flag.
                EmailConfiguration updatedEmailConfiguration = emailConfigurationService.get(emailConfigurationDto.getId());
                if (emailConfigurationDto.isBufferSender()) {
                    emailService.startTimer(updatedEmailConfiguration);
                } else {
                    emailService.stopTimer(updatedEmailConfiguration);
                }
            }
        } catch (Exception exception) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw exception;
        }

        // Success is recorded after the try block, which only the normal path reaches because
        // every exception is rethrown.
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Rejects with 400 when the target is the default configuration, so a default must stay in
     * place. Otherwise it stops the timer and only then deletes, which keeps the timer from being
     * left running for a configuration that is gone.
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.DELETE, value = "/{id}")
    public ResponseEntity<?> delete(@PathVariable Long id, HttpServletRequest request) {
        AuditBuilder auditBuilder = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_DELETE_EMAIL_CONFIGURATION);

        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));

        // The id goes in as a Long here, while the create and change params are all strings.
        auditBuilder.params(ImmutableMap.of("EMAIL_CONFIGURATION_ID", id));

        try {
            // The lookup, the default check, stopTimer and delete all run inside the try, so a
            // failure in any of them records a failure audit.
            EmailConfiguration emailConfiguration = emailConfigurationService.get(id);
            if (emailConfiguration == null) {
                request.setAttribute("audit", auditBuilder.buildFailure());
                return new ResponseEntity<>(HttpStatus.NOT_FOUND);
            }

            if (emailConfiguration.getDefaultConfiguration()) {
                request.setAttribute("audit", auditBuilder.buildFailure());
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
            }

            emailService.stopTimer(emailConfiguration);
            emailConfigurationService.delete(emailConfiguration);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (Exception exception) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw exception;
        }
    }

    /**
     * Sends one plain-text message marked as a test through the submitted configuration converted
     * with toEntity(). Nothing is saved and no audit is recorded. Errors are not rethrown: the
     * result carries a translated message, and it is null when sending succeeded.
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.POST, value = "test")
    public TestResultDto test(@RequestBody EmailConfigurationDto emailConfigurationDto,
                              @RequestParam String sendTo,
                              @RequestParam String subject,
                              @RequestParam String content) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        String errorMessage = null;
        try {
            EmailMessage emailMessage = EmailMessage.builder()
                    .recipient(sendTo)
                    .subject(subject)
                    .content(content)
                    .isHtml(false)
                    .test(true)
                    .build();
            emailService.send(emailMessage, emailConfigurationDto.toEntity());
        } catch (ConnectionRefreshException connectionRefreshException) {
            errorMessage = translationService.translate("oauth_refresh_error", TranslatorScope.SERVER);
            log.error("Błąd podczas testowania konfiguracji email", connectionRefreshException);
        } catch (Exception e) {
            errorMessage = translationService.translate("email_default_error_message", TranslatorScope.SERVER);
            log.error("Błąd podczas testowania konfiguracji email", e);
        }
        return new TestResultDto(errorMessage);
    }

    /**
     * Each value goes through Objects.toString with "" as the default, because Guava's
     * ImmutableMap.Builder rejects null values. Every key must stay unique, or build() throws.
     * OAUTH2_CONNECTION_ID is added only when the DTO has a connection, so on create the key is
     * missing for a configuration without one.
     */
    private ImmutableMap.Builder<String, Object> emailConfigAuditParamsBuilder(EmailConfigurationDto emailConfigurationDto) {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.<String, Object>builder()
                .put("EMAIL_CONFIGURATION_ID", Objects.toString(emailConfigurationDto.getId(), ""))
                .put("EMAIL_CONFIGURATION_NAME", Objects.toString(emailConfigurationDto.getName(), ""))
                .put("EMAIL_CONFIGURATION_EMAIL", Objects.toString(emailConfigurationDto.getEmail(), ""))
                .put("EMAIL_CONFIGURATION_DEFAULT_CONFIGURATION", Objects.toString(emailConfigurationDto.isDefaultConfiguration(), ""))
                .put("EMAIL_CONFIGURATION_MAIL_SERVER", Objects.toString(emailConfigurationDto.getMailServer(), ""))
                .put("EMAIL_CONFIGURATION_SMTP_MAIL_SERVER", Objects.toString(emailConfigurationDto.getSmtpMailServer(), ""))
                .put("EMAIL_CONFIGURATION_SMTP_PORT_NUMBER", Objects.toString(emailConfigurationDto.getSmtpPortNumber(), ""))
                .put("EMAIL_CONFIGURATION_SOURCE_ADDRESS", Objects.toString(emailConfigurationDto.getSourceAddress(), ""))
                .put("EMAIL_CONFIGURATION_TIMEOUT", Objects.toString(emailConfigurationDto.getTimeout(), ""))
                .put("EMAIL_CONFIGURATION_MAIL_USER", Objects.toString(emailConfigurationDto.getMailUser(), ""))
                .put("EMAIL_CONFIGURATION_USE_SSL", Objects.toString(emailConfigurationDto.isUseSSL(), ""))
                .put("EMAIL_CONFIGURATION_USE_STARTTLS", Objects.toString(emailConfigurationDto.isUseStartTLS(), ""))
                .put("EMAIL_CONFIGURATION_SMTP_USER", Objects.toString(emailConfigurationDto.getSmtpUser(), ""))
                .put("EMAIL_CONFIGURATION_DEBUG", Objects.toString(emailConfigurationDto.isDebug(), ""))
                .put("EMAIL_CONFIGURATION_EMAIL_AUTHENTICATION_METHOD", Objects.toString(emailConfigurationDto.getEmailAuthenticationMethod(), ""))
                .put("EMAIL_CONFIGURATION_BUFFERED_SENDER", Objects.toString(emailConfigurationDto.isBufferSender(), ""))
                .put("EMAIL_CONFIGURATION_MAX_ATTEMPTS", Objects.toString(emailConfigurationDto.getMaxAttempts(), ""))
                .put("EMAIL_CONFIGURATION_PERIOD", Objects.toString(emailConfigurationDto.getPeriod(), ""))
                .put("EMAIL_CONFIGURATION_TRY_AFTER", Objects.toString(emailConfigurationDto.getTryAfter(), ""))
                .put("EMAIL_CONFIGURATION_SEND_COPY", Objects.toString(emailConfigurationDto.getSendCopy(), ""))
                .put("EMAIL_CONFIGURATION_SEND_COPY_RECIPIENTS", Objects.toString(emailConfigurationDto.getSendCopyRecipients(), ""))
                .put("EMAIL_CONFIGURATION_SEND_COPY_RECIPIENTS_TYPE", Objects.toString(emailConfigurationDto.getSendCopyRecipientsType(), ""));

        if (emailConfigurationDto.getOauth2Connection() != null) {
            builder.put("OAUTH2_CONNECTION_ID", Objects.toString(emailConfigurationDto.getOauth2Connection().getId(), ""));
        }
        return builder;
    }

    /**
     * Unlike the create params, OAUTH2_CONNECTION_ID is always present here, and it is an empty
     * side when a connection is absent. Old values come from the entity's getters and new ones
     * from the DTO's, so both sides of a pair must name the same field.
     */
    private ImmutableMap.Builder<String, Object> emailConfigChangeAuditParamsBuilder(EmailConfiguration oldConfiguration, EmailConfigurationDto newConfiguration) {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.<String, Object>builder()
                .put("EMAIL_CONFIGURATION_ID", generateChangeString(oldConfiguration.getId(), newConfiguration.getId()))
                .put("EMAIL_CONFIGURATION_NAME", generateChangeString(oldConfiguration.getName(), newConfiguration.getName()))
                .put("EMAIL_CONFIGURATION_EMAIL", generateChangeString(oldConfiguration.getEmail(), newConfiguration.getEmail()))
                .put("EMAIL_CONFIGURATION_DEFAULT_CONFIGURATION", generateChangeString(oldConfiguration.getDefaultConfiguration(), newConfiguration.isDefaultConfiguration()))
                .put("EMAIL_CONFIGURATION_MAIL_SERVER", generateChangeString(oldConfiguration.getMailServer(), newConfiguration.getMailServer()))
                .put("EMAIL_CONFIGURATION_SMTP_MAIL_SERVER", generateChangeString(oldConfiguration.getSmtpMailServer(), newConfiguration.getSmtpMailServer()))
                .put("EMAIL_CONFIGURATION_SMTP_PORT_NUMBER", generateChangeString(oldConfiguration.getSmtpPortNumber(), newConfiguration.getSmtpPortNumber()))
                .put("EMAIL_CONFIGURATION_SOURCE_ADDRESS", generateChangeString(oldConfiguration.getSourceAddress(), newConfiguration.getSourceAddress()))
                .put("EMAIL_CONFIGURATION_TIMEOUT", generateChangeString(oldConfiguration.getTimeout(), newConfiguration.getTimeout()))
                .put("EMAIL_CONFIGURATION_MAIL_USER", generateChangeString(oldConfiguration.getMailUser(), newConfiguration.getMailUser()))
                .put("EMAIL_CONFIGURATION_USE_SSL", generateChangeString(oldConfiguration.getUseSSL(), newConfiguration.isUseSSL()))
                .put("EMAIL_CONFIGURATION_USE_STARTTLS", generateChangeString(oldConfiguration.getUseStartTLS(), newConfiguration.isUseStartTLS()))
                .put("EMAIL_CONFIGURATION_SMTP_USER", generateChangeString(oldConfiguration.getSmtpUser(), newConfiguration.getSmtpUser()))
                .put("EMAIL_CONFIGURATION_DEBUG", generateChangeString(oldConfiguration.getDebug(), newConfiguration.isDebug()))
                .put("EMAIL_CONFIGURATION_EMAIL_AUTHENTICATION_METHOD", generateChangeString(oldConfiguration.getEmailAuthenticationMethod(), newConfiguration.getEmailAuthenticationMethod()))
                .put("EMAIL_CONFIGURATION_BUFFERED_SENDER", generateChangeString(oldConfiguration.getBufferedSender(), newConfiguration.isBufferSender()))
                .put("EMAIL_CONFIGURATION_MAX_ATTEMPTS", generateChangeString(oldConfiguration.getMaxAttempts(), newConfiguration.getMaxAttempts()))
                .put("EMAIL_CONFIGURATION_PERIOD", generateChangeString(oldConfiguration.getPeriod(), newConfiguration.getPeriod()))
                .put("EMAIL_CONFIGURATION_TRY_AFTER", generateChangeString(oldConfiguration.getTryAfter(), newConfiguration.getTryAfter()))
                .put("EMAIL_CONFIGURATION_SEND_COPY", generateChangeString(oldConfiguration.getSendCopy(), newConfiguration.getSendCopy()))
                .put("EMAIL_CONFIGURATION_SEND_COPY_RECIPIENTS", generateChangeString(oldConfiguration.getSendCopyRecipients(), newConfiguration.getSendCopyRecipients()))
                .put("EMAIL_CONFIGURATION_SEND_COPY_RECIPIENTS_TYPE", generateChangeString(oldConfiguration.getSendCopyRecipientsType(), newConfiguration.getSendCopyRecipientsType()));

        // Null-safe on both sides, so adding or removing a connection shows up as, for example,
        // ";5" or "5;".
        Object oldConnectionId = oldConfiguration.getOauth2Connection() != null ? oldConfiguration.getOauth2Connection().getId() : null;
        Object newConnectionId = newConfiguration.getOauth2Connection() != null ? newConfiguration.getOauth2Connection().getId() : null;
        builder.put("OAUTH2_CONNECTION_ID", generateChangeString(oldConnectionId, newConnectionId));
        return builder;
    }

    /**
     * Joins both values with ";" and turns null into an empty side. For example, old "smtp.a" and
     * new null give "smtp.a;", equal values 587 and 587 give "587;587", and null with null gives
     * ";".
     */
    private String generateChangeString(Object oldValue, Object newValue) {
        String oldValueString = Objects.toString(oldValue, "");
        String newValueString = Objects.toString(newValue, "");

        return oldValueString + ";" + newValueString;
    }

}
