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
 *         <element name="out" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
@XmlRootElement(name = "LoginInSystemWithDomainResponse")
public class LoginInSystemWithDomainResponse {

    // Because the field is a primitive boolean, a missing out element unmarshals as false and
    // looks the same as an explicit false.
    protected boolean out;

    /**
     * Gets the value of the out property.
     *
     */
    public boolean isOut() {
        // Never null; this is false until it is set or unmarshalled.
        return out;
    }

    /**
     * Sets the value of the out property.
     */
    public void setOut(final boolean value) {
        this.out = value;
    }

}
