/*
 * This is the unmarshalled request of the SaveDocumentInArchiveBase64 element. JAXB fills the
 * eight String fields directly through field access, in propOrder order, and callers read them
 * only through the getters, because nothing here sets them. Every element is required yet
 * nillable, so a nil element gives null in the field.
 */
package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for the SaveDocumentInArchiveBase64 operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "in0", "in1", "in2", "in3", "in4", "in5", "in6", "in7" })
@XmlRootElement(name = "SaveDocumentInArchiveBase64")
public class SaveDocumentInArchiveBase64 {

    @XmlElement(required = true, nillable = true)
    protected String in0;
    @XmlElement(required = true, nillable = true)
    protected String in1;
    @XmlElement(required = true, nillable = true)
    protected String in2;
    @XmlElement(required = true, nillable = true)
    protected String in3;
    @XmlElement(required = true, nillable = true)
    protected String in4;
    @XmlElement(required = true, nillable = true)
    protected String in5;
    @XmlElement(required = true, nillable = true)
    protected String in6;
    // Unlike the byte-array variant, the content stays a plain String, so any Base64 decoding is
    // left to whoever reads getIn7.
    @XmlElement(required = true, nillable = true)
    protected String in7;

    public String getIn0() {
        return in0;
    }

    public String getIn1() {
        return in1;
    }

    public String getIn2() {
        return in2;
    }

    public String getIn3() {
        return in3;
    }

    public String getIn4() {
        return in4;
    }

    public String getIn5() {
        return in5;
    }

    public String getIn6() {
        return in6;
    }

    public String getIn7() {
        return in7;
    }

}
