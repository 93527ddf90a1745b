/*
 * holds the entries of a process archive in memory, keyed by entry name in archive order, and
 * builds a process definition from them. parseProcessDefinition reads the jPDL entry, bundles
 * every other entry into a FileDefinition, then passes the definition through four archive parsers
 * in a fixed order, each receiving this archive and returning the definition for the next.
 * Problems reported through addProblem are collected and checked once all parsers have run.
 */
package org.jbpm.jpdl.par;

import com.solsarel.bpm.CPMArchivParser;
import com.solsarel.bpm.GraphicArchivParser;
import com.solsarel.bpm.ImageArchivParser;
import com.solsarel.bpm.XmlFormArchivParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.file.def.FileDefinition;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.jpdl.JpdlException;
import org.jbpm.jpdl.xml.JpdlXmlReader;
import org.jbpm.jpdl.xml.Problem;
import org.jbpm.jpdl.xml.ProblemListener;

/**
 * a process archive: a .par zip, or a bare jPDL document which becomes its entry
 * processdefinition.xml. parseProcessDefinition reads the jPDL and then lets the archive
 * parsers read durations (CPM), graphics, the image and the forms.
 */
public class JpdlProcessArchive implements ProblemListener {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(JpdlProcessArchive.class);

	public static final String strPROCESS_DEFINITION_ENTRY = "processdefinition.xml";

	private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

	private final List<Problem> problems = new ArrayList<Problem>();

	public JpdlProcessArchive(byte[] bytes) throws IOException {
		// zip data starts with the bytes 'P' 'K'; anything else, including an empty or one-byte
		// array, is taken as the jPDL document itself.
		if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K') {
			readZip(new ByteArrayInputStream(bytes));
		} else {
			entries.put(strPROCESS_DEFINITION_ENTRY, bytes);
		}
	}

	public JpdlProcessArchive(InputStream zipInputStream) throws IOException {
		readZip(zipInputStream);
	}

	private void readZip(InputStream inputStream) throws IOException {
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		ZipEntry zipEntry;
		while ((zipEntry = zipInputStream.getNextEntry()) != null) {
			if (zipEntry.isDirectory()) {
				continue;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = zipInputStream.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			// a repeated entry name replaces the earlier content while keeping the first position.
			entries.put(zipEntry.getName(), out.toByteArray());
		}
		zipInputStream.close();
	}

	/**
	 * returns the live map, so changes made by a caller are seen by parseProcessDefinition.
	 */
	public Map<String, byte[]> getEntries() {
		return entries;
	}

	public byte[] getEntry(String name) {
		return entries.get(name);
	}

	public ProcessDefinition parseProcessDefinition() {
		byte[] processBytes = getEntry(strPROCESS_DEFINITION_ENTRY);
		if (processBytes == null) {
			throw new JpdlException("no " + strPROCESS_DEFINITION_ENTRY + " inside process archive");
		}
		ProcessDefinition processDefinition = new JpdlXmlReader(new ByteArrayInputStream(processBytes)).readProcessDefinition();
		// with only the jPDL entry there are no other files, so no FileDefinition is attached.
		if (entries.size() > 1) {
			FileDefinition fileDefinition = new FileDefinition();
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				if (!strPROCESS_DEFINITION_ENTRY.equals(entry.getKey())) {
					fileDefinition.addFile(entry.getKey(), entry.getValue());
				}
			}
			processDefinition.addDefinition(fileDefinition);
		}
		ProcessArchiveParser[] processArchiveParsers = new ProcessArchiveParser[] { new CPMArchivParser(),
				new GraphicArchivParser(), new ImageArchivParser(), new XmlFormArchivParser() };
		for (ProcessArchiveParser processArchiveParser : processArchiveParsers) {
			// each parser may return a different definition, and the next parser works on that
			// result.
			processDefinition = processArchiveParser.readFromArchive(this, processDefinition);
		}
		for (Problem problem : problems) {
			// problems at or below LEVEL_ERROR fail the whole parse, with every collected problem
			// in the message; the list is never cleared, so problems from an earlier call still
			// count.
			if (problem.getLevel() <= Problem.LEVEL_ERROR) {
				throw new JpdlException("process archive has problems: " + problems);
			}
		}
		return processDefinition;
	}

	@Override
	public void addProblem(Problem problem) {
		problems.add(problem);
		logger.info(problem);
	}

	public List<Problem> getProblems() {
		return problems;
	}
}
