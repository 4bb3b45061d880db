package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for the SaveDocumentInArchiveShortPart operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "in0", "in1" })
@XmlRootElement(name = "SaveDocumentInArchiveShortPart")
public class SaveDocumentInArchiveShortPart {

    // Required and nillable, so in0 is always present in the request; a null value is sent as
    // xsi:nil.
    @XmlElement(required = true, nillable = true)
    protected String in0;
    // Sent as the ArrayOfShort element type, not as a Java short[]. A null value is written as
    // xsi:nil rather than dropped, because required forces the element.
    @XmlElement(required = true, nillable = true)
    protected ArrayOfShort in1;

    /**
     * Gets the value of the in0 property.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getIn0() {
        return in0;
    }

    /**
     * Sets the value of the in0 property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIn0(String value) {
        this.in0 = value;
    }

    /**
     * Gets the value of the in1 property.
     * 
     * @return
     *         possible object is {@link ArrayOfShort }
     * 
     */
    public ArrayOfShort getIn1() {
        return in1;
    }

    /**
     * Sets the value of the in1 property.
     * 
     * @param value
     *            allowed object is {@link ArrayOfShort }
     * 
     */
    public void setIn1(ArrayOfShort value) {
        this.in1 = value;
    }

}
