package com.valdador.pwfl.web.services.releaseservice;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "SaveDocumentInArchiveBase64PartResponse")
public class SaveDocumentInArchiveBase64PartResponse {

    // Primitive int, so JAXB always writes this element; a response whose setOut was never called
    // carries 0.
    protected int out;

    public int getOut() {
        return out;
    }

    public void setOut(int value) {
        this.out = value;
    }

}
