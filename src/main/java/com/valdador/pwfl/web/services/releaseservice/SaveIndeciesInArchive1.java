/*
 * This is the request of the SaveIndeciesInArchive1 element. It matches SaveIndeciesInArchive and
 * adds a fifth element, a boolean. JAXB fills the fields by field access in propOrder order, and
 * the getters, including isIn4, are the only readers.
 */
package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for the SaveIndeciesInArchive1 operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "in0", "in1", "in2", "in3", "in4" })
@XmlRootElement(name = "SaveIndeciesInArchive1")
public class SaveIndeciesInArchive1 {

    @XmlElement(required = true, nillable = true)
    protected String in0;
    @XmlElement(required = true, nillable = true)
    protected String in1;
    @XmlElement(required = true, nillable = true)
    protected String in2;
    @XmlElement(required = true, nillable = true)
    protected ArrayOfString in3;
    // This primitive has no @XmlElement but is still bound as element in4 through field access. If
    // the element is missing, unmarshalling leaves the Java default false, and the field can never
    // be null.
    protected boolean in4;

    public String getIn0() {
        return in0;
    }

    public String getIn1() {
        return in1;
    }

    public String getIn2() {
        return in2;
    }

    public ArrayOfString getIn3() {
        return in3;
    }

    public boolean isIn4() {
        return in4;
    }

}
