/**
 * Every class in this package takes this namespace. QUALIFIED puts the child elements such as in0
 * and out in the namespace too, so unqualified XML would not bind.
 */
@XmlSchema(namespace = "http://services.talrarex.com", elementFormDefault = XmlNsForm.QUALIFIED)
package com.valdador.pwfl.web.services.releaseservice;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
