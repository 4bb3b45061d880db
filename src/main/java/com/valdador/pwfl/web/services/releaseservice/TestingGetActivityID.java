package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;!-- @formatter:off --&gt;
 * Java class for anonymous complex type.
 * 
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * 
 * &lt;pre&gt;
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="in0" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="in1" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="in2" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * &lt;/pre&gt;
 * 
 * &lt;!-- @formatter:on --&gt;
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "in0", "in1", "in2" })
@XmlRootElement(name = "testingGetActivityID")
public class TestingGetActivityID {

    // The fields are package-private, but FIELD access still binds them. propOrder fixes the wire
    // order as in0, in1, in2, and renaming a field without updating propOrder breaks the binding.
    @XmlElement(required = true, nillable = true)
    String in0;
    // Required and nillable, like in0, so a null in1 is sent as xsi:nil and the element is never
    // left out.
    @XmlElement(required = true, nillable = true)
    String in1;
    // Also required and nillable. All three strings always appear in the request, even when null.
    @XmlElement(required = true, nillable = true)
    String in2;

    /**
     * Gets the value of the in0 property.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getIn0() {
        // Values pass through unchanged in both directions. This class does no trimming or
        // validation.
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
     *         possible object is {@link String }
     * 
     */
    public String getIn1() {
        return in1;
    }

    /**
     * Sets the value of the in1 property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIn1(String value) {
        this.in1 = value;
    }

    /**
     * Gets the value of the in2 property.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getIn2() {
        return in2;
    }

    /**
     * Sets the value of the in2 property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIn2(String value) {
        this.in2 = value;
    }

}
