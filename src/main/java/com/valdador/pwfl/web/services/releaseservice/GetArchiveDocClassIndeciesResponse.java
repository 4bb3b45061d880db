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
 *         <element name="out" type="{http://services.talrarex.com}ArrayOfString" nillable="true"/>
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
@XmlRootElement(name = "GetArchiveDocClassIndeciesResponse")
public class GetArchiveDocClassIndeciesResponse {

    // A null out is written as an out element marked xsi:nil, because the element is both required
    // and nillable.
    @XmlElement(required = true, nillable = true)
    protected ArrayOfString out;

    /**
     * Gets the value of the out property.
     */
    public ArrayOfString getOut() {
        // Null when the response carried a nil or missing out; callers must test for it before
        // use.
        return out;
    }

    /**
     * Sets the value of the out property.
     */
    public void setOut(final ArrayOfString value) {
        this.out = value;
    }

}
