/*
 * JAXB binding of the XML type Select, which carries seven elements, arg0 to arg6. The first five
 * are strings and the last two are ints.
 */
package de.belvivia.cbafacademanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The element order in the XML follows this list, not the order in which the fields are declared.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Select", propOrder = {
    "arg0",
    "arg1",
    "arg2",
    "arg3",
    "arg4",
    "arg5",
    "arg6"
})
public class Select {

    protected String arg0;
    protected String arg1;
    protected String arg2;
    protected String arg3;
    protected String arg4;
    // arg5 and arg6 are primitive ints, so an absent element reads as 0 and both are always
    // marshalled. A caller cannot tell a sent 0 from a missing value.
    protected int arg5;
    protected int arg6;

    public String getArg0() {
        return arg0;
    }

    public void setArg0(String value) {
        this.arg0 = value;
    }

    public String getArg1() {
        return arg1;
    }

    public void setArg1(String value) {
        this.arg1 = value;
    }

    public String getArg2() {
        return arg2;
    }

    public void setArg2(String value) {
        this.arg2 = value;
    }

    public String getArg3() {
        return arg3;
    }

    public void setArg3(String value) {
        this.arg3 = value;
    }

    public String getArg4() {
        return arg4;
    }

    public void setArg4(String value) {
        this.arg4 = value;
    }

    public int getArg5() {
        return arg5;
    }

    public void setArg5(int value) {
        this.arg5 = value;
    }

    public int getArg6() {
        return arg6;
    }

    public void setArg6(int value) {
        this.arg6 = value;
    }

}
