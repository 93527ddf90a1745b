/*
 * JAXB request wrapper for the Login operation, carrying its single argument as element arg0,
 * which the port interface names options.
 */
package de.belvivia.cbafacademanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Login", propOrder = { "arg0" })
public class Login {

    // JAXB serializes this field directly through field access, not through the accessors.
    protected String arg0;

    /**
     * @return the arg0
     */
    public String getArg0() {
        return arg0;
    }

    /**
     * @param arg0 the arg0 to set
     */
    public void setArg0(String arg0) {
        this.arg0 = arg0;
    }
}
