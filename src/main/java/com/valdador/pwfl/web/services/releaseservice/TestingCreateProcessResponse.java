/*
 * This is the response of the testingCreateProcess operation, with a single out element. The
 * service fills it through setOut, and JAXB marshals the field directly.
 */
package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper for the testingCreateProcess operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"out"})
@XmlRootElement(name = "testingCreateProcessResponse")
public class TestingCreateProcessResponse {

    @XmlElement(required = true, nillable = true)
    protected String out;

    // This setter is the only accessor. Because the element is nillable, a null value is written
    // as an xsi:nil element instead of being left out.
    public void setOut(String value) {
        this.out = value;
    }

}
