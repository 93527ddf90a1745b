/*
 * Empty JAXB type for LogoutResponse, matching logout's void result.
 */
package de.belvivia.cbafacademanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogoutResponse")
public class LogoutResponse {

}
