/*
 * Hooks into jBPM process archive deployment. It walks every entry of the archive and queues
 * form-related files on the process definition's temporary persist list. Section documents, whose
 * names start with "sections" and end in an XML or HTML extension, are also parsed into an XmlTree
 * so SmartFormHelper can register their section mapping. Form documents, position.xml, and JSON,
 * image, igx and sgx files are queued under their own entry names. Any other entry is ignored.
 */
package com.solsarel.bpm;

import com.solsarel.util.SmartFormHelper;
import com.solsarel.util.Tupel;
import com.solsarel.util.xml.XmlTree;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.jpdl.par.JpdlProcessArchive;
import org.jbpm.jpdl.par.ProcessArchiveParser;
import org.xml.sax.SAXException;

public class XmlFormArchivParser implements ProcessArchiveParser {

    private Log logger = LogFactory.getLog(this.getClass());
    private static final long serialVersionUID = -1876775063960707225L;

    @Override
    public ProcessDefinition readFromArchive(JpdlProcessArchive processArchiveGot, ProcessDefinition processDefinitionGot) {
        String strFileName;
        byte[] document;
        Tupel<String, byte[]> tupel = null;
        for (Iterator<String> it = processArchiveGot.getEntries().keySet().iterator(); it.hasNext();) {
            strFileName = it.next();

            // Sous-Formulare
        if (strFileName.startsWith("sections") && (strFileName.endsWith(".xml") || strFileName.endsWith(".htm") || strFileName.endsWith(".html") || strFileName.endsWith(".xhtml"))) {
                document = processArchiveGot.getEntry(strFileName);
                // A parse failure is only logged. That entry gets no section mapping and no
                // persist entry, and the loop goes on to the next entry.
                try {
                    XmlTree tree = XmlTree.load(new ByteArrayInputStream(document));
                    processDefinitionGot = SmartFormHelper.initSectionMapping(tree, processDefinitionGot);
                    // Every section is stored under the fixed name section.xml, whatever its entry
                    // name, so two section files give two tuples with that same name.
                    processDefinitionGot.getTempBeansToPersist().add(new Tupel<String, byte[]>("section.xml", document));
                } catch (SAXException e) {
                    logger.error(e);
                } catch (IOException e) {
                    logger.error(e);
                }
                continue;
            }

            // Form documents and their resources
            if (strFileName.equalsIgnoreCase("position.xml") ||  strFileName.endsWith(".json") ||
                strFileName.endsWith(".png") || strFileName.endsWith(".jpg") || strFileName.endsWith(".svg") ||
                strFileName.endsWith(".igx") || strFileName.endsWith(".sgx") ||
            (strFileName.startsWith("form") && (strFileName.endsWith(".xml") || strFileName.endsWith(".htm") || strFileName.endsWith(".html") || strFileName.endsWith(".xhtml")))) {
                // Extension checks are case-sensitive, and only "position.xml" is compared
                // ignoring case. For example, "Position.XML" is queued but "logo.PNG" is not.
                tupel = new Tupel<String, byte[]>();
                tupel.setFirstElement(strFileName);
                tupel.setSecondElement(processArchiveGot.getEntry(strFileName));
                processDefinitionGot.getTempBeansToPersist().add(tupel);
            }


        }

        return processDefinitionGot;
    }
}
