/*
 * Bean holding one String, arg0, bound as the only child of the TransactionBegin type. JAXB reads
 * the field directly, and a null arg0 is left out when marshalled.
 */
package de.belvivia.cbafacademanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionBegin", propOrder = {
    "arg0"
})
public class TransactionBegin {

    protected String arg0;

    public String getArg0() {
        return arg0;
    }

    public void setArg0(String value) {
        this.arg0 = value;
    }

}
