/*
 * Carries the host, port and protocol of a server certificate check. ConstructorProperties on the
 * generated all-arguments constructor names its parameters in that order for property-based
 * binding.
 */
package com.valdador.pwfl.web.controller.api.certificates.dto;

import com.valdador.pwfl.web.controller.api.certificates.CertificateProtocol;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "host", "port","protocol" })))
public class CheckServerCertificatesDto {
    
    private String host;
    private int port;
    private CertificateProtocol protocol;

}
