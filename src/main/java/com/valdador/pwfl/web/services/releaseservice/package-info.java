/**
 * Places all JAXB types of this package in one namespace, with namespace-qualified elements.
 */
@XmlSchema(namespace = "http://services.talrarex.com", elementFormDefault = XmlNsForm.QUALIFIED)
package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
