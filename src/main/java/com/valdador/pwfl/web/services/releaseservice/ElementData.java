package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ElementData complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>{@code
 * <complexType name="ElementData">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="checkIndexParent" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="hidden" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         <element name="id" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="readOnly" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         <element name="regExpression" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="requirement" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         <element name="subType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="type" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="valueFromFile" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         <element name="values" type="{http://services.talrarex.com}ArrayOfString" minOccurs="0"/>
 *         <element name="variableSet" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         <element name="variableSetId" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ElementData", propOrder = {"checkIndexParent", "description", "hidden", "id", "name",
        "readOnly", "regExpression", "requirement", "subType", "type", "valueFromFile", "values", "variableSet",
        "variableSetId"})
public class ElementData {

    // Strings are held as JAXBElement so three cases stay apart. A null field leaves the element
    // out. An element marked nil writes xsi:nil. An element with a value writes it. The namespace
    // here must match the one the element is declared in, or JAXB cannot bind it.
    @XmlElementRef(name = "checkIndexParent", namespace = "http://services.talrarex.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> checkIndexParent;
    @XmlElementRef(name = "description", namespace = "http://services.talrarex.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> description;
    // Boolean rather than boolean, so null means the element was absent, and nothing is written
    // back for it. Unboxing the getter's result throws NullPointerException when it is null.
    protected Boolean hidden;
    @XmlElementRef(name = "id", namespace = "http://services.talrarex.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> id;
    @XmlElementRef(name = "name", namespace = "http://services.talrarex.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> name;
    // Same null rule as hidden. Boolean.TRUE.equals(isReadOnly()) avoids the unboxing failure.
    protected Boolean readOnly;
    @XmlElementRef(name = "regExpression", namespace = "http://services.talrarex.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> regExpression;
    // A null requirement means the element was missing, which is not the same as false.
    protected Boolean requirement;
    @XmlElementRef(name = "subType", namespace = "http://services.talrarex.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> subType;
    @XmlElementRef(name = "type", namespace = "http://services.talrarex.com", type = JAXBElement.class, required = false)
    protected JAXBElement<String> type;
    protected Boolean valueFromFile;
    // A nil values element gives a JAXBElement whose value is null, so both getValues() and
    // getValues().getValue() need a null check.
    @XmlElementRef(name = "values", namespace = "http://services.talrarex.com", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfString> values;
    protected Boolean variableSet;
    // Integer rather than int keeps a missing variableSetId as null instead of 0. Any new field
    // must also be listed in propOrder, since JAXB rejects a class whose propOrder omits a
    // property. Elements are written in propOrder order, not field order.
    protected Integer variableSetId;

    /**
     * Gets the value of the checkIndexParent property.
     */
    public JAXBElement<String> getCheckIndexParent() {
        return checkIndexParent;
    }

    /**
     * Sets the value of the checkIndexParent property.
     */
    public void setCheckIndexParent(JAXBElement<String> value) {
        this.checkIndexParent = value;
    }

    /**
     * Gets the value of the description property.
     */
    public JAXBElement<String> getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     */
    public void setDescription(JAXBElement<String> value) {
        this.description = value;
    }

    /**
     * Gets the value of the hidden property.
     *
     */
    public Boolean isHidden() {
        // JavaBeans introspection only treats an is prefix as a getter for primitive boolean. JAXB
        // reads the field here because access is FIELD, so the XML is unaffected.
        return hidden;
    }

    /**
     * Sets the value of the hidden property.
     */
    public void setHidden(Boolean value) {
        this.hidden = value;
    }

    /**
     * Gets the value of the id property.
     */
    public JAXBElement<String> getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     */
    public void setId(JAXBElement<String> value) {
        this.id = value;
    }

    /**
     * Gets the value of the name property.
     */
    public JAXBElement<String> getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     */
    public void setName(JAXBElement<String> value) {
        this.name = value;
    }

    /**
     * Gets the value of the readOnly property.
     *
     */
    public Boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Sets the value of the readOnly property.
     */
    public void setReadOnly(Boolean value) {
        this.readOnly = value;
    }

    /**
     * Gets the value of the regExpression property.
     */
    public JAXBElement<String> getRegExpression() {
        return regExpression;
    }

    /**
     * Sets the value of the regExpression property.
     */
    public void setRegExpression(JAXBElement<String> value) {
        this.regExpression = value;
    }

    /**
     * Gets the value of the requirement property.
     *
     */
    public Boolean isRequirement() {
        return requirement;
    }

    /**
     * Sets the value of the requirement property.
     */
    public void setRequirement(Boolean value) {
        this.requirement = value;
    }

    /**
     * Gets the value of the subType property.
     */
    public JAXBElement<String> getSubType() {
        return subType;
    }

    /**
     * Sets the value of the subType property.
     */
    public void setSubType(JAXBElement<String> value) {
        this.subType = value;
    }

    /**
     * Gets the value of the type property.
     */
    public JAXBElement<String> getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     */
    public void setType(JAXBElement<String> value) {
        this.type = value;
    }

    /**
     * Gets the value of the valueFromFile property.
     *
     */
    public Boolean isValueFromFile() {
        return valueFromFile;
    }

    /**
     * Sets the value of the valueFromFile property.
     */
    public void setValueFromFile(Boolean value) {
        this.valueFromFile = value;
    }

    /**
     * Gets the value of the values property.
     */
    public JAXBElement<ArrayOfString> getValues() {
        return values;
    }

    /**
     * Sets the value of the values property.
     */
    public void setValues(JAXBElement<ArrayOfString> value) {
        this.values = value;
    }

    /**
     * Gets the value of the variableSet property.
     *
     */
    public Boolean isVariableSet() {
        return variableSet;
    }

    /**
     * Sets the value of the variableSet property.
     */
    public void setVariableSet(Boolean value) {
        this.variableSet = value;
    }

    /**
     * Gets the value of the variableSetId property.
     */
    public Integer getVariableSetId() {
        return variableSetId;
    }

    /**
     * Sets the value of the variableSetId property.
     */
    public void setVariableSetId(Integer value) {
        this.variableSetId = value;
    }

}
