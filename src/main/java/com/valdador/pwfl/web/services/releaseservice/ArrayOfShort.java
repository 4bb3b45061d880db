package com.valdador.pwfl.web.services.releaseservice;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A sequence of short elements carrying file content for the SaveDocumentInArchiveShort(Part)
 * operations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfShort", propOrder = {"_short"})
public class ArrayOfShort {

    @XmlElement(name = "short", type = Short.class)
    protected List<Short> _short;

    public List<Short> getShort() {
        // Never null: a request without short elements gives an empty list.
        if (_short == null) {
            _short = new ArrayList<Short>();
        }
        return this._short;
    }

}
