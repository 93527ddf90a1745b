/*
 * Empty bean for the TransactionEndResponse type; it has no fields, so its element always has no
 * children.
 */
package de.belvivia.cbafacademanager;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionEndResponse")
public class TransactionEndResponse {

}
