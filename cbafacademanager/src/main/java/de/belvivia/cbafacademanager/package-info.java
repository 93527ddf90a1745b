/**
 * Places this package's types and global elements in the namespace; local fields such as arg0 stay
 * unqualified because elementFormDefault is not set.
 */
@XmlSchema(namespace = "http://www.cba-facade.de/CbaFacadeManager")
package de.belvivia.cbafacademanager;

import javax.xml.bind.annotation.XmlSchema;
