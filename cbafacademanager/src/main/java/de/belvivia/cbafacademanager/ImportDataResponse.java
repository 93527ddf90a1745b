/*
 * Empty JAXB type for ImportDataResponse, matching the import operation's void result.
 */
package de.belvivia.cbafacademanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImportDataResponse")
public class ImportDataResponse {

}
