package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfElementData complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>{@code
 * <complexType name="ArrayOfElementData">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="ElementData" type="{http://services.talrarex.com}ElementData" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfElementData", propOrder = {"elementData"})
public class ArrayOfElementData {

    // Null entries in the list are written as ElementData elements marked xsi:nil, so a list read
    // back may hold nulls. An empty list and a null field both write no ElementData elements.
    @XmlElement(name = "ElementData", nillable = true)
    protected List<ElementData> elementData;

    /**
     * Gets the value of the elementData property.
     *
     * <p>This accessor returns a reference to the live list, creating an empty one if none is set yet, so any
     * modification to the returned list is present inside the object.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     * getElementData().add(newItem);
     * </pre>
     *
     * <p>Objects of the following type(s) are allowed in the list {@link ElementData }
     */
    public List<ElementData> getElementData() {
        // The getter never returns null: after setElementData(null), the next call puts a fresh
        // empty list in place and returns that.
        if (elementData == null) {
            elementData = new ArrayList<ElementData>();
        }
        return this.elementData;
    }

    /**
     * Sets the value of the elementData property.
     */
    public void setElementData(final List<ElementData> elementData) {
        this.elementData = elementData;
    }

}
