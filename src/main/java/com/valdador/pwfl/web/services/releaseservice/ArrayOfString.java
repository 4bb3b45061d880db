package com.valdador.pwfl.web.services.releaseservice;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A sequence of string elements, used for the String[] arguments and results of the release
 * service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfString", propOrder = {"string"})
public class ArrayOfString {

    @XmlElement(nillable = true)
    protected List<String> string;

    public List<String> getString() {
        // Never null, so callers can convert it straight to an array.
        if (string == null) {
            string = new ArrayList<String>();
        }
        return this.string;
    }

    public void setString(final List<String> string) {
        this.string = string;
    }

}
