/*
 * Two-argument request body read by JAXB through field access. propOrder fixes the XML order as
 * in0 then in1, so reordering the fields in Java leaves the wire format unchanged, while editing
 * propOrder changes it.
 */
package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for the GetArchiveDocClassIndecies operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "in0", "in1" })
@XmlRootElement(name = "GetArchiveDocClassIndecies")
public class GetArchiveDocClassIndecies {

    @XmlElement(required = true, nillable = true)
    protected String in0;
    @XmlElement(required = true, nillable = true)
    protected String in1;

    public String getIn0() {
        return in0;
    }

    public String getIn1() {
        return in1;
    }

}
