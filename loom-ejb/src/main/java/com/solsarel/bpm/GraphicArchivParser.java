/*
 * Process archive parser that loads the graphical layout of a process. For each archive entry
 * named "gpd.xml" or "mxpd.xml" (any case), it writes the entry to a file and SAX-parses that
 * file. The content handler that fills the given process definition differs per format. Both
 * formats are applied if both entries exist. Write and parse errors are logged and do not stop
 * archive loading.
 */
package com.solsarel.bpm;

import com.solsarel.graph.GraphicsHandler.JBPMGraphicsHandler;
import com.solsarel.graph.GraphicsHandler.MxGraphGraphicsHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.jpdl.par.JpdlProcessArchive;
import org.jbpm.jpdl.par.ProcessArchiveParser;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class GraphicArchivParser implements ProcessArchiveParser {

    private Log logger = LogFactory.getLog(this.getClass());

    private static final long serialVersionUID = 4141194391751307408L;

    @Override
    public ProcessDefinition readFromArchive(final JpdlProcessArchive processArchiveGot,
            final ProcessDefinition processDefinitionGot) {

        for (String strFileName : processArchiveGot.getEntries().keySet()) {

            // jBPM designer layout file, handled by JBPMGraphicsHandler.
            if (strFileName.equalsIgnoreCase("gpd.xml")) {
                parseGraphicalProcessDescription(processArchiveGot,
                        strFileName, new JBPMGraphicsHandler(
                                processDefinitionGot));
            }

            // mxGraph layout file, handled by MxGraphGraphicsHandler.
            if (strFileName.equalsIgnoreCase("mxpd.xml")) {
                parseGraphicalProcessDescription(processArchiveGot,
                        strFileName,
                        new MxGraphGraphicsHandler(processDefinitionGot));
            }

        }

        return processDefinitionGot;

    }

    /**
     *
     * @param processArchiveGot
     * @param strFileNameGot
     * @param contantHandlerGot
     */
    private void parseGraphicalProcessDescription(
            final JpdlProcessArchive processArchiveGot,
            final String strFileNameGot,
            final ContentHandler contantHandlerGot) {

        // Loads the entry bytes and writes them to a file with the same name, relative to the
        // working directory. Parsing then reads that file instead of the bytes.
        byte[] bytes = processArchiveGot.getEntry(strFileNameGot);

        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(new File(strFileNameGot));
            outStream.write(bytes);
            outStream.close();
        } catch (FileNotFoundException e) {
            // Write failures are only logged, and parsing below is still attempted on whatever
            // file exists.
            logger.error(e.getMessage() + ": " + e.getStackTrace());
        } catch (IOException e1) {
            logger.error(e1.getMessage() + ": " + e1.getStackTrace());
        }

        // Now configure the XMLReader
        try {
            XMLReader parser;
            parser = XMLReaderFactory.createXMLReader();
            // no external entities from archive content
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // and attach the Consumer
            parser.setContentHandler(contantHandlerGot);

            parser.parse(strFileNameGot);
        } catch (SAXException e) {
            logger.error(e.getMessage() + ": " + e.getStackTrace());
        } catch (IOException e) {
            logger.error(e.getMessage() + ": " + e.getStackTrace());
        }
    }
}
