package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="out" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"out"})
@XmlRootElement(name = "CreateProcessResponse")
public class CreateProcessResponse {

    // Because the field is a primitive int, a missing out element unmarshals as 0, which looks the
    // same as an out value of 0.
    protected int out;

    /**
     * Gets the value of the out property.
     */
    public int getOut() {
        // Never null; this is 0 until it is set or unmarshalled.
        return out;
    }

    /**
     * Sets the value of the out property.
     */
    public void setOut(int value) {
        this.out = value;
    }

}
