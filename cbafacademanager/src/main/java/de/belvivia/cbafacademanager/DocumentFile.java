package de.belvivia.cbafacademanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for the DocumentFile operation; propOrder fixes the element order arg0 to arg4
 * on the wire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentFile", propOrder = { "arg0", "arg1", "arg2", "arg3", "arg4" })
public class DocumentFile {

    protected String arg0;
    protected String arg1;
    // A primitive int, so an unset value is sent as 0 rather than left out, unlike the String
    // fields, which stay null.
    protected int arg2;
    protected String arg3;
    protected String arg4;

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

    /**
     * @return the arg1
     */
    public String getArg1() {
        return arg1;
    }

    /**
     * @param arg1 the arg1 to set
     */
    public void setArg1(String arg1) {
        this.arg1 = arg1;
    }

    /**
     * @return the arg2
     */
    public int getArg2() {
        return arg2;
    }

    /**
     * @param arg2 the arg2 to set
     */
    public void setArg2(int arg2) {
        this.arg2 = arg2;
    }

    /**
     * @return the arg3
     */
    public String getArg3() {
        return arg3;
    }

    /**
     * @param arg3 the arg3 to set
     */
    public void setArg3(String arg3) {
        this.arg3 = arg3;
    }

    /**
     * @return the arg4
     */
    public String getArg4() {
        return arg4;
    }

    /**
     * @param arg4 the arg4 to set
     */
    public void setArg4(String arg4) {
        this.arg4 = arg4;
    }
}
