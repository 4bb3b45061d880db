package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 *&lt;!-- @formatter:off --&gt;
 *&lt;pre&gt;
 * Java class for anonymous complex type.
 * 
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * 
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="out" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * 
 * 
 *&lt;/pre&gt;
 *&lt;!-- @formatter:on --&gt;
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "out" })
@XmlRootElement(name = "testingAcceptActivityResponse")
public class TestingAcceptActivityResponse {

    // Primitive int, so an absent out reads as 0. The root element name above starts lowercase,
    // unlike the class name, and must match that exact wire spelling.
    protected int out;

    /**
     * Gets the value of the out property.
     * @return
     * 		possible object is int
     */
    public int getOut() {
        return out;
    }

    /**
     * Sets the value of the out property.
     * @param value
     * 		allowed object is int
     */
    public void setOut(int value) {
        this.out = value;
    }

}
