package de.belvivia.cbafacademanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Retrieve information about the applications access code needed for the facades WebServices
 * 
 *          <p/>
 *          <p/>
 *          Java class for AccessCode complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessCode", propOrder = { "arg0" })
public class AccessCode {

    // Bound to the single request element; with FIELD access JAXB reads this field directly, so
    // its name must stay in step with propOrder.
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
