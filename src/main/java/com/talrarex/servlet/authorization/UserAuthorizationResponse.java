/*
 * Carries the outcome of a user login attempt as nullable flags and messages, built through a
 * Lombok builder in which license defaults to true unless set.
 */
package com.talrarex.servlet.authorization;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class UserAuthorizationResponse {
    private Boolean success;

    @Builder.Default
    private Boolean license = true;

    private String msg;

    private Boolean requireCaptcha;

    private Boolean incorrectCaptcha;

    private Boolean expiredPassword;

    private Boolean userBlocked;

    private Boolean weakPassword;

    private String ldapError;

    private Boolean passwordChangeRequired;
}
