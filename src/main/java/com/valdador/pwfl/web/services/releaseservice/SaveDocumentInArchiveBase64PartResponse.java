/*
 * Maps the SaveDocumentInArchiveBase64PartResponse XML root element to one int, out; with field
 * access, JAXB reads and writes the field directly rather than through the accessors.
 */
package com.valdador.pwfl.web.services.releaseservice;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "SaveDocumentInArchiveBase64PartResponse")
public class SaveDocumentInArchiveBase64PartResponse {

    // Because this is a primitive int, an absent out element leaves it at 0, not null.
    protected int out;

    public int getOut() {
        return out;
    }

    public void setOut(int value) {
        this.out = value;
    }

}
