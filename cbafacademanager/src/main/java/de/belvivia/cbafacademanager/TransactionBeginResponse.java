/*
 * JAXB binding of the XML type TransactionBeginResponse, whose only content is an integer element
 * named return.
 */
package de.belvivia.cbafacademanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionBeginResponse", propOrder = {
    "_return"
})
public class TransactionBeginResponse {

    // As a primitive int, _return defaults to 0 when its element is absent and is always written
    // on marshalling.
    @XmlElement(name = "return")
    protected int _return;

    public int getReturn() {
        return _return;
    }

    public void setReturn(int value) {
        this._return = value;
    }

}
