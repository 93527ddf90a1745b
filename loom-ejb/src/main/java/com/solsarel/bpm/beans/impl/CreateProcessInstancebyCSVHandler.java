/*
 * Creates jBPM process instances from CSV rows. The parameter string is split on ";" into the CSV
 * source, the process definition name, a name pattern and an optional row limit. create looks up
 * the latest definition for the current client and reads the lines through loadData. It takes the
 * first line as variable names and turns each later row into instance variables, passing every
 * cell through validateString and URL encoding. createPIName then names each instance from the
 * same cells. The static regex and date format are reassigned by every constructor call, and
 * dateFormatter relies on them having been set.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomException;
import com.solsarel.bpm.CreateProcessInstanceHandler;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.TemporaryJBPMManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobData;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.webservice.WSEntity;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Läd ProcessInstances aus einer CSV-Datei und erstellt diese.
 * 
 */
public class CreateProcessInstancebyCSVHandler implements CreateProcessInstanceHandler {
	/**
	 * Shared by all handlers; each construction replaces both values with equal new ones.
	 */
	private static RE regex;
	public static SimpleDateFormat simple;

	public CreateProcessInstancebyCSVHandler() {
		init();
	}

	private void init() {
		try {
			// Anchored at both ends, so only the exact shape of two digits, dot, two digits, dot,
			// four digits matches.
			regex = new RE("^[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}$");
			simple = new SimpleDateFormat("dd.MM.yyyy");
		} catch (RESyntaxException e) {
			logger.error("Fehler bei der initialisierung der CreateProcessInstancebyCSVHandler-Klasse.", e);
		}
	}

	private static Log logger = LogFactory.getLog(CreateProcessInstancebyCSVHandler.class);

	@Override
	public void create(ProcessInstanceManager processInstanceManagerGot, String parameter) throws Exception {
		// For example "42;Order;1~3;100" gives source "42", definition "Order", name pattern "1~3"
		// and limit 100. With fewer than three fields, an ArrayIndexOutOfBoundsException is
		// thrown.
		String[] split = parameter.split(";");
		String csvPath = split[0];
		String strProcessDefinitionName = split[1];
		String patternPIName = split[2];

		int limit = 0;
		// Mit Limit oder mit Default
		if (split.length >= 4) {
			limit = Integer.parseInt(split[3]);
		} else {
			// A missing or non-numeric limit, whether in the parameter or in the property, fails
			// with NumberFormatException before anything is created.
			limit = Integer.parseInt(DefaultConfiguration.getPropertyValue("default-instance-handle-limit"));
		}

		JbpmContext jbpmContext = SessionBeanHelper.getManagerBean(processInstanceManagerGot, JbpmContext.class);
		IdentityManager identityManager = SessionBeanHelper.getManagerBean(processInstanceManagerGot, IdentityManager.class);
		TemporaryJBPMManager temporaryJBPMManager = JNDIHelper.getJNDIObject(TemporaryJBPMManager.class, JNDIHelper.getJNDIContext());
		ProcessDefinition processDefinition = temporaryJBPMManager.findLatestProcessDefinition(strProcessDefinitionName, identityManager.getCurrentClient());
		if (null != processDefinition) {
			Long idProcessDefinition = processDefinition.getId();
			List<String> zeilen = loadData(csvPath, processInstanceManagerGot);
			// The header line defines the variable names by column position and is removed so that
			// it is not created as an instance.
			List<String> variableNames = Arrays.asList(zeilen.get(0).split(";"));
			zeilen.remove(0);
			// Eintraege generieren
			int count = 0;
			for (String zeile : zeilen) {
				// The check runs before the increment, so with limit 2 rows one and two are
				// created and the third breaks the loop; limit 0 creates none.
				if (count >= limit) {
					logger.info("reached limit for instances - skipping the rest - limit was: " + limit);
					break;
				} else {
					count++;
				}
				WSEntity instanceVars = new WSEntity();
				// splitPreserveAllTokens behält leere Zellen zwischen aufeinanderfolgenden ";"
				String[] zellen = StringUtils.splitPreserveAllTokens(zeile, ";");
				// Cells beyond the header width are dropped, and a short row leaves its trailing
				// variables unset.
				for (int i = 0; i < zellen.length && i < variableNames.size(); i++) {
					// encoded, as the manager decodes each value: a "+" of a reformatted date stays
					instanceVars.addPropertie(variableNames.get(i), URLEncoder.encode(validateString(zellen[i]), "UTF-8"));
				}
				// Speichern
				ProcessInstance processInstance = processInstanceManagerGot.createProcessInstance(idProcessDefinition, new WSEntity(), instanceVars);
				// Setze Name fuer PI.
				processInstance.setName(createPIName(patternPIName, zellen));
			}
		} else {
			throw new LoomException("Found no ProcessDefinition found for >" + strProcessDefinitionName + "<");
		}
	}

	private List<String> loadData(String pfadOderId, Object processInstanceManagerGot) throws Exception {
		// Only strings made of digits are treated as document ids, so "-5" or "a.csv" is read as a
		// file path.
		if (StringUtils.isNumeric(pfadOderId)) {
			long id = Long.parseLong(pfadOderId);
			DocumentManager docManager = SessionBeanHelper.getManagerBean(processInstanceManagerGot, DocumentManager.class);
			Document document = docManager.getDocument(id);
			BlobData data = (BlobData) document.getContent();
			InputStream binaryStream = data.getContent().getBinaryStream();
			// No charset is given here, nor to readLines below, so both sources are decoded with
			// the platform default.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(binaryStream));
			List<String> zeilen = new ArrayList<String>();
			String zeile;
			while ((zeile = bufferedReader.readLine()) != null) {
				zeilen.add(zeile);
			}
			return zeilen;
		} else {
			if (StringUtils.isBlank(pfadOderId)) {
				throw new LoomException("No Path given for CSV-File");
			}
			return FileUtils.readLines(new File(pfadOderId), (String) null);
		}
	}

	private String dateFormatter(String dateGot) {
		if (StringUtils.isBlank(dateGot)) {
			return "";
		}
		// Only a cell that is a date and nothing more matches, so "x01.02.2020" and
		// "01.02.2020 text" are returned unchanged.
		if (regex.match(dateGot)) {
			Date date = null;
			try {
				// The regex checks only the shape. A SimpleDateFormat is lenient by default, so
				// "31.02.2020" parses and rolls over into March rather than failing.
				date = simple.parse(dateGot);
			} catch (ParseException e) {
				logger.info("Fehler beim parsen von: " + dateGot);
				return dateGot;
			}
			return EntityHelper.simpleDateFormat.format(date);
		}
		return dateGot;
	}

	private String validateString(String str2Validate) {
		String validated = str2Validate;
		// Transliteration runs before date formatting; dates hold only digits and dots, so the
		// order does not change them. For example "Müßig" becomes "Muessig".
		if (str2Validate.contains("ä")) {
			validated = str2Validate.replace("ä", "ae");
		}
		if (validated.contains("Ä")) {
			validated = validated.replace("Ä", "Ae");
		}
		if (validated.contains("ö")) {
			validated = validated.replace("ö", "oe");
		}
		if (validated.contains("Ö")) {
			validated = validated.replace("Ö", "Oe");
		}
		if (validated.contains("ü")) {
			validated = validated.replace("ü", "ue");
		}
		if (validated.contains("Ü")) {
			validated = validated.replace("Ü", "Ue");
		}
		if (validated.contains("ß")) {
			validated = validated.replace("ß", "ss");
		}
		validated = dateFormatter(validated);
		return validated;
	}

	/**
	 * Erzeugt den Namen der PI aus dem Pattern.
	 * Pattern ist folgendermaßen zu definieren, z.B.
	 * 1~2~3~
	 * Danach sind die einzelnen Postionen des CSV gemeint. Nicht numerische
	 * Teile und Positionen außerhalb der Zeile werden übersprungen.
	 * @param patternPIName Pattern mit durch "~" getrennten Spaltenpositionen
	 * @param columns Zellen der CSV-Zeile
	 * @return der zusammengesetzte Name
	 */
	private String createPIName(String patternPIName, String[] columns) {
		StringBuffer pIName = new StringBuffer();
		String[] split = patternPIName.split("~");
		// position is reset to -1 on each pass so that a non-numeric part does not reuse the
		// previous column.
		int position = -1;
		// For example, pattern "0~2~x~9" with cells A, B, C appends A and C, skips "x", which
		// fails to parse, and skips 9, which is out of range, giving "AC". Negative numbers are
		// skipped as well.
		for (int i = 0; i < split.length; i++) {
			position = -1;
			try {
				position = Integer.parseInt(split[i]);
			} catch (NumberFormatException e) {
				// nicht so schlimm
			} catch (ArrayIndexOutOfBoundsException e) {
				logger.error("Fehler in Zeile ");
			}
			if (position > -1) {
				try {
					pIName.append(columns[position]);
				} catch (ArrayIndexOutOfBoundsException e) {
					// ignore overhead
				}
			}
		}
		return pIName.toString();
	}
}
