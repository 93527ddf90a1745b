/*
 * JAXB binding of the XML type ExecuteFunction, which carries six elements, arg0 to arg5, written
 * in propOrder sequence. All six are strings except arg2, which is an int.
 */
package de.belvivia.cbafacademanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element sequence in the XML. A field added to the class must also be listed
 * here, or JAXB rejects the class when the binding context is built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExecuteFunction", propOrder = {
    "arg0",
    "arg1",
    "arg2",
    "arg3",
    "arg4",
    "arg5"
})
public class ExecuteFunction {

    protected String arg0;
    protected String arg1;
    // Unlike the string arguments, arg2 is a primitive int. It can never be null, it is 0 when its
    // element is missing, and it is always marshalled.
    protected int arg2;
    protected String arg3;
    protected String arg4;
    protected String arg5;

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

    public int getArg2() {
        return arg2;
    }

    public void setArg2(int value) {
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

    public String getArg5() {
        return arg5;
    }

    public void setArg5(String value) {
        this.arg5 = value;
    }

}
