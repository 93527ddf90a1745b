/**
 * Stand-in for the wsimport client of SharePoint's Lists.asmx and Copy.asmx web services (not published
 * anywhere): only the types and members the sharepoint module's SharePoint client calls, bound like the generated ones.
 */
@XmlSchema(namespace = "http://schemas.microsoft.com/sharepoint/soap/", elementFormDefault = XmlNsForm.QUALIFIED)
package com.microsoft.schemas.sharepoint.soap;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
