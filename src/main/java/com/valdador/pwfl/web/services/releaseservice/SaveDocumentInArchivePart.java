package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for the SaveDocumentInArchivePart operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "in0", "in1" })
@XmlRootElement(name = "SaveDocumentInArchivePart")
public class SaveDocumentInArchivePart {

    // Required and nillable, so the in0 element is always written; a null value goes out as
    // xsi:nil instead of being left out.
    @XmlElement(required = true, nillable = true)
    protected String in0;
    // JAXB carries byte[] as base64 text. The setter and getter hand over this same array, so
    // changes to it after setting show up in the request.
    @XmlElement(required = true, nillable = true)
    protected byte[] in1;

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
     *         possible object is {@link byte[] }
     * 
     */
    public byte[] getIn1() {
        return in1;
    }

    /**
     * Sets the value of the in1 property.
     * 
     * @param value
     *            allowed object is {@link byte[] }
     * 
     */
    public void setIn1(byte[] value) {
        this.in1 = value;
    }

}
