/*
 * At startup, sets the admin user's password from an encrypted file in the config directory under
 * plusworkflow.home. startup reads the whole file as UTF-8, decrypts it with TextCipher, rejects a
 * blank result and passes the password to UserService.changeUserPassword. The file is then
 * deleted, and the outcome is written to the audit log. Any exception along the way is logged and
 * audited as a failure. If the file is absent, nothing is changed or audited.
 */
package com.valdador.pwfl.workflow;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.core.PlusworkflowStartupHookAdapter;
import com.valdador.pwfl.hook.annotation.Hook;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Hook
public class AdminPasswordSetter extends PlusworkflowStartupHookAdapter {

    private static final Logger log = LoggerFactory.getLogger(AdminPasswordSetter.class);

    @Autowired
    private UserService userService;

    public void startup() {
        Date started = new Date();
        try {
            // If the plusworkflow.home property is unset, string concatenation makes the path
            // start with "null".
            final File adminPassFile = new File(System.getProperty("plusworkflow.home") + "/config/adminpassword.txt");
            if (adminPassFile.exists()) {
                try (FileInputStream fis = new FileInputStream(adminPassFile)) {
                    final String encryptPass = IOUtils.toString(fis, "UTF-8");
                    final String newPassword = TextCipher.decrypt(encryptPass);
                    if (StringUtils.isBlank(newPassword)) {
                        // Thrown so that a blank password takes the same failure path as a
                        // decryption or read error: it is logged and audited as unsuccessful.
                        throw new Exception("Hasło jest puste");
                    }

                    userService.changeUserPassword("admin", newPassword);
                    log.info("Hasło admina zostało ustawione na podstawie pliku /config/adminpassword.txt");
                    audit(started, true);

                } finally {
                    // the password file is removed whether or not setting the password succeeded
                    FileUtils.deleteQuietly(adminPassFile);
                }
            }

        } catch (Exception e) {
            log.info("Błąd podczas ustawiania hasła z pliku /config/adminpassword.txt: " + e.getMessage());
            audit(started,  false);
        }
    }

    /**
     * started is when startup began and stopped is taken now, so the audit entry covers the whole
     * attempt.
     */
    private void audit(Date started, boolean success) {
        ManualAuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ADMIN_PASSWORD_CHANGING_ON_STARTUP)
                .started(started)
                .stopped(new Date())
                .success(success)
                .build()
                .log();
    }
}
