/*
 * Mirrors an OAuth2Connection entity's token data as a DTO: the constructor copies all seven
 * values from the entity, and toEntity sets each of them back through the entity's builder.
 */
package com.valdador.pwfl.web.dto.administration.email;

import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class OAuth2ConnectionDto {
    
    private Long id;
    private String accessToken;
    /**
     * A Long wrapper, so a missing expiry stays null rather than becoming zero.
     */
    private Long expires;
    private String scope;
    private String refreshToken;
    private String email;
    private Long clientId;

    /**
     * The entity must be non-null, since each getter is called on it directly.
     */
    public OAuth2ConnectionDto(OAuth2Connection oAuth2Connection) {
        this.id = oAuth2Connection.getId();
        this.accessToken = oAuth2Connection.getAccessToken();
        this.expires = oAuth2Connection.getExpires();
        this.scope = oAuth2Connection.getScope();
        this.refreshToken = oAuth2Connection.getRefreshToken();
        this.email = oAuth2Connection.getEmail();
        this.clientId = oAuth2Connection.getClientId();
    }

    public OAuth2Connection toEntity() {
        return OAuth2Connection.builder()
                .id(this.id)
                .accessToken(this.accessToken)
                .expires(this.expires)
                .refreshToken(this.refreshToken)
                .email(this.email)
                .clientId(this.clientId)
                .scope(this.scope)
                .build();
    }
}
