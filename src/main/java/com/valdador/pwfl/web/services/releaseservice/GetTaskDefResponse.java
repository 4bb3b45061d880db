package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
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
 *         <element name="out" type="{http://services.talrarex.com}ArrayOfElementData" nillable="true"/>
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
@XmlRootElement(name = "GetTaskDefResponse")
public class GetTaskDefResponse {

    // A null out is written as an out element marked xsi:nil. A non-null value may still hold no
    // ElementData entries.
    @XmlElement(required = true, nillable = true)
    protected ArrayOfElementData out;

    /**
     * Gets the value of the out property.
     */
    public ArrayOfElementData getOut() {
        // Null for a nil or absent out. When this is not null, its getElementData() never returns
        // null.
        return out;
    }

    /**
     * Sets the value of the out property.
     */
    public void setOut(final ArrayOfElementData value) {
        this.out = value;
    }

}
