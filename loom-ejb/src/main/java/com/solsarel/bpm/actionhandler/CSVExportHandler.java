/*
 * Builds CSV rows from indexed jBPM process variables, writes them to a file under the export
 * directory and, by default, attaches the same text as a blob document to the process instance's
 * parent folder. execute nests four loops: users (count from repeatMACounter), four record groups,
 * day or slot suffixes per group, and fields 1 to 25. The variable names for the fields come from
 * row 0 of arrKeys, and each group rewrites some of those names in place. While looping, execute
 * also fills the tokens of a file name template, which writeToFile then checks against the export
 * directory with isInFolder. The separator and filePath fields are overwritten during a run and
 * keep their new values on the handler instance.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.JNDIHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

public class CSVExportHandler implements ActionHandler {

    private Log logger = LogFactory.getLog(this.getClass());
    private static final long serialVersionUID = -4939163713996289009L;


    private String parameter;
    private String separator;
    private String filePath;
    /**
     * Unboxed in the attach step, so it must not be set to null; by default the CSV is attached.
     */
    private Boolean attachCSV = true;
    private String documentName;

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
        // File name template. Each token (JJJJ, ww, LfdNr, PSP, Korrekturmeldung, POL) is later
        // replaced with String.replace, which replaces every occurrence. A token with no value
        // found stays in the name as written; with zero users, for example, JJJJ, ww, PSP and POL
        // are never replaced.
        String strFilename = "JJJJ_ww_LfdNr_PSP_Korrekturmeldung_POL";

        ProcessInstance processInstance = executionContext.getProcessInstance();
        DocumentManager documentManager = JNDIHelper.getJNDIObject(DocumentManager.class, jndiContext);
        ContextInstance contextPI = processInstance.getContextInstance();

        // A missing, empty or literal "null" separator falls back to ";". The fallback is stored
        // in the field, so the instance keeps it for later runs.
        if (this.getSeparator() == null || this.getSeparator().equalsIgnoreCase("null") || this.getSeparator().equalsIgnoreCase("")) {
            this.setSeparator(";");
        }

        String strReturn = "";

        Integer intMaxCount = 0; //Enthält Anzahl Zeilen für Zeitkarte

        // repeatMACounter gives the number of users whose rows are exported, as indices 0 to n-1
        // in the variable names. It must hold a decimal integer string, because Integer.valueOf
        // throws NumberFormatException on null or non-numeric text.
        String strCounterGottempValue = (String) contextPI.getVariable("repeatMACounter");
        if (Integer.valueOf(strCounterGottempValue) != null) {
            intMaxCount = Integer.valueOf(strCounterGottempValue);
        }

        //Array für die Variablen
        String[][] arrKeys = new String[4][26];

        // Only row 0 holds variable names, and they are read by field index z from 1 to 25. Slot 0
        // of each row holds how many suffixes its group runs through: 7 for group 0, 6 for group
        // 1, and 3 each for groups 2 and 3. Slots 2, 5, 14 and 16 also have fixed fallbacks below
        // for when no variable of that name exists.
        arrKeys[0][0] = "7";
        arrKeys[0][1] = "orderNumber";
        arrKeys[0][2] = "Buchungskreis";    //HARDCODED
        arrKeys[0][3] = "year";
        arrKeys[0][4] = "week";
        arrKeys[0][5] = "gibt es nicht";
        arrKeys[0][6] = "pnForeman";
        arrKeys[0][7] = "personelNumberWorker";
        arrKeys[0][8] = "pnManager";
        arrKeys[0][9] = "orderName";
        arrKeys[0][10] = "city";
        arrKeys[0][11] = "zipCode";
        arrKeys[0][12] = "country";
        arrKeys[0][13] = "boolNightShift";
        arrKeys[0][14] = "loatyp";  //LOATYP
        arrKeys[0][15] = "lgart";  //LGART
        arrKeys[0][16] = "lgkennz";  //LGKNEZ
        arrKeys[0][17] = "startMorningWorkingHours";
        arrKeys[0][18] = "endMorningWorkingHours";
        arrKeys[0][19] = "startAfternoonWorkingHours";
        arrKeys[0][20] = "endAfternoonWorkingHours";
        arrKeys[0][21] = "sumWorkingHoursNurZeitlohn";
        arrKeys[0][22] = "notesWorkingHours";
        arrKeys[0][23] = "fromTravelExpenses";
        arrKeys[0][24] = "toTravelExpenses";
        arrKeys[0][25] = "sumTravelExpensesKM";

        arrKeys[1][0] = "6";

        arrKeys[2][0] = "3";

        arrKeys[3][0] = "3";

        Integer intUser = 0;

        // Each emitted row is 25 fields for one user, one group y and one suffix i. The groups are
        // 0 Arbeitszeit/A, 1 Zulagen/Z, 2 Reisezeit/R and 3 Fahrkosten/F.
        while (intUser < intMaxCount) {
            Integer y = 0;
            while (y < 4) { //for Schleife Bildet Suchgruppe 0 = A Tagsüber, 1 = Zulagen, 2 = RZZ , 3 = RZF/Kostenerstattung
                String kennzeichen = "";
                String typ = "";
                // Each case rewrites only some slots of row 0. Slots a case leaves alone keep
                // whatever the last group wrote, including group 3's names when the next user
                // starts again at group 0.
                switch (y) {
                case 0:
                    kennzeichen = "A";
                    typ = "Arbeitszeit";
                    arrKeys[0][14] = "loatyp";
                    arrKeys[0][15] = "lgart";
                    arrKeys[0][16] = "lgkennz";
                    arrKeys[0][21] = "sumWorkingHoursNurZeitlohn";
                    break;
                case 1:
                    kennzeichen = "Z";
                    typ = "Zulagen";
                    arrKeys[0][14] = "loatyp";
                    arrKeys[0][15] = "lgart";
                    arrKeys[0][16] = "lgkennz";
                    arrKeys[0][21] = "amountCompensation";
                    arrKeys[0][22] = "noteCompensation";
                    arrKeys[0][23] = "fromTravelTimex";
                    arrKeys[0][24] = "toTravelTimex";
                    arrKeys[0][25] = "sumTravelExpensesKMx";
                    break;
                case 2:
                    kennzeichen = "R";
                    typ = "Reisezeit";
                    arrKeys[0][14] = "travel_loatyp";
                    arrKeys[0][15] = "travel_lgart";
                    arrKeys[0][16] = "travel_lgkennz";
                    arrKeys[0][17] = "startTravelTime";
                    arrKeys[0][18] = "endTravelTime";
                    arrKeys[0][21] = "sumTravelTime";
                    arrKeys[0][22] = "reasonTravelTime";
                    arrKeys[0][23] = "fromTravelTime";
                    arrKeys[0][24] = "toTravelTime";
                    arrKeys[0][25] = "sumTravelExpensesKMx";
                    break;
                case 3:
                    kennzeichen = "F";
                    typ = "Fahrkosten";
                    arrKeys[0][14] = "travelExpenses_loatyp";
                    arrKeys[0][15] = "travelExpenses_lgart";
                    arrKeys[0][16] = "travelExpenses_lgkennz";
                    arrKeys[0][17] = "startMorningWorkingHours";
                    arrKeys[0][18] = "endMorningWorkingHours";
                    arrKeys[0][21] = "";
                    arrKeys[0][22] = "noteCompensationx";
                    arrKeys[0][23] = "fromTravelExpenses";
                    arrKeys[0][24] = "toTravelExpenses";
                    arrKeys[0][25] = "sumTravelExpensesKM";
                    break;
                }


                Integer i = 0;
                // Group 0 maps i to the suffixes _monday to _sunday with day numbers 1 to 7. The
                // other groups map i to _one, _two and so on, with an empty day number.
                while (i < Integer.parseInt(arrKeys[y][0])) { //Bestimmt Wochentage
                    String tmpgruppe = "";
                    String strTagDate = "";

                    if (y == 0) {
                        switch (i) {
                        case 0:
                            tmpgruppe = "_monday";
                            strTagDate = "1";
                            break;
                        case 1:
                            tmpgruppe = "_tuesday";
                            strTagDate = "2";
                            break;
                        case 2:
                            tmpgruppe = "_wednesday";
                            strTagDate = "3";
                            break;
                        case 3:
                            tmpgruppe = "_thursday";
                            strTagDate = "4";
                            break;
                        case 4:
                            tmpgruppe = "_friday";
                            strTagDate = "5";
                            break;
                        case 5:
                            tmpgruppe = "_saturday";
                            strTagDate = "6";
                            break;
                        case 6:
                            tmpgruppe = "_sunday";
                            strTagDate = "7";
                            break;
                        }
                    } else {
                        strTagDate = "";
                        switch (i) {
                        case 0:
                            tmpgruppe = "_one";
                            break;
                        case 1:
                            tmpgruppe = "_two";
                            break;
                        case 2:
                            tmpgruppe = "_three";
                            break;
                        case 3:
                            tmpgruppe = "_four";
                            break;
                        case 4:
                            tmpgruppe = "_five";
                            break;
                        case 5:
                            tmpgruppe = "_six";
                            break;
                        }
                    }

                    Integer z = 1;
                    // arrKeys[y].length is 26 for every row, so z runs from 1 to 25 and names are
                    // always read from row 0.
                    while (z < arrKeys[y].length) {   //suche nacheinander jeden Key
                        String strUndergroup = "";
                        strUndergroup = tmpgruppe; //Setzt die Tagesvariante

                        // The row is written only if this wage-type variable (the slot 15 name
                        // plus suffix and user index, e.g. lgart_monday[0]) is non-empty and does
                        // not contain the selection prompt text. The key does not change while z
                        // runs, so a row is emitted whole or not at all.
                        String tmpCheckZeile = (String) contextPI.getVariable(arrKeys[0][15] + strUndergroup + "[" + intUser + "]"); //Überprüft, ob Daten an dieser Position, nicht "", enthält. MAchmal ausgewählt, aber nicht eingetragen

                        // Fields 1 to 14 are per user, not per day, so their lookup drops the
                        // suffix: city[0] instead of city_monday[0].
                        if (z <= 14) {
                            strUndergroup = "";
                        }

                        // Plain, non-indexed value. It serves as a fallback below and feeds the
                        // file name tokens, which are filled whether or not the row is written.
                        String value = (String) contextPI.getVariable(arrKeys[0][z]); //Hole Wert für jeden Key

                        if (tmpCheckZeile != null && !tmpCheckZeile.equalsIgnoreCase("") && !tmpCheckZeile.contains("Bitte ausw")) {

                            // Lookup order: key with suffix and user index; then, for z 7, the key
                            // with only the user index; then the plain key; then the fixed
                            // fallbacks for z 5, 16, 14 and 2. If nothing matches, the field stays
                            // empty but its separator is still written.
                            String tempValue = ""; //Tatsächlich zu schrieben Variable, wird bei jedem Schleifendurchlauf geleert

                            //Prüfe ob Wert Spezialfeld für jeden Tag ist
                            if (contextPI.getVariable(arrKeys[0][z] + strUndergroup + "[" + intUser + "]") != null) {
                                tempValue = (String) contextPI.getVariable(arrKeys[0][z] + strUndergroup + "[" + intUser + "]"); //Suche diesen Wert für jeden Tag
                            } else if (z == 7) {
                                tempValue = (String) contextPI.getVariable(arrKeys[0][z] + "[" + intUser + "]"); //Wenn Wert Pnum, dann suche in Zeiterfasser_Monteur
                            } else if (contextPI.getVariable(arrKeys[0][z]) != null) {
                                tempValue = value;
                            } else if (z == 5) {
                                tempValue = strTagDate;
                            } else if (z == 16) {
                                tempValue = typ;
                            } else if (z == 14) {
                                tempValue = kennzeichen;
                            } else if (z == 2) {
                                tempValue = "0300";

                            }
                            // Times such as "07:30" become "073000": colons are removed and "00"
                            // is appended. Empty values stay empty.
                            if (z == 17 || z == 18 || z == 19 || z == 20) { //Sollte Zeit darstellen
                                if (tempValue != null && !tempValue.equalsIgnoreCase("")) {
                                    tempValue = tempValue.replace(":", "") + "00";
                                }
                            }

                            // Empty, "0" or "false" (any case) gives "N", and any other text gives
                            // "J". A value found nowhere stays empty and so becomes "N".
                            if (z == 13) {
                                if ("".equalsIgnoreCase(tempValue) || "0".equalsIgnoreCase(tempValue) || "false".equalsIgnoreCase(tempValue)) {
                                    tempValue = "N";
                                } else {
                                    tempValue = "J";
                                }
                            }

                            // The decimal comma becomes a point only in group Z, so "12,5" becomes
                            // "12.5"; other groups keep the text as is.
                            if (z == 21) { //Summe, also "," in "." ersetzen
                                if (kennzeichen.equalsIgnoreCase("z")) {
                                    tempValue = tempValue.replace(",", ".");
                                }
                            }

                            strReturn += tempValue;
                            // Fields 1 to 24 are each followed by the separator and field 25 by
                            // CRLF, so a row has 24 separators and no trailing one.
                            if (z <= 24) {
                                strReturn += separator;
                            }
                            if (z == 25) {
                                strReturn += "\r\n";
                            }
                        }

                        // Tokens are filled from the plain variables year, week, orderNumber and
                        // pnForeman. After the first replacement the token is gone, so later
                        // iterations change nothing unless the value itself contains the token.
                        if (z == 3 && value != null) { //Jahr
                            strFilename = strFilename.replace("JJJJ", value);
                        }
                        if (z == 4 && value != null) { //Woche
                            // A week whose length is not two gets one leading zero, so "7" becomes
                            // "07".
                            strFilename = strFilename.replace("ww", value.length() == 2 ? value : "0" + value);
                        }
                        if (z == 1 && value != null) { //PSP
                            String strTmp = value;
                            strTmp = fillNumbers(strTmp);
                            strFilename = strFilename.replace("PSP", strTmp);
                        }
                        if (z == 6 && value != null) { //POL
                            strFilename = strFilename.replace("POL", value);
                        }
                        z++;
                    }
                    i++;    //Erhöht Zählvariable für Anzahl verfügbare Schlüssel
                }
                y++;
            }
            intUser++;
        }

        // LfdNr is replaced only when lfdNummer is set; otherwise the token stays in the name.
        if ((String) contextPI.getVariable("lfdNummer") != null) {
            strFilename = strFilename.replace("LfdNr", (String) contextPI.getVariable("lfdNummer"));
        }


        String adment = (String) contextPI.getVariable("boolAmendment");	//Korrekturmeldung
        // Missing, "false" or "null" gives 0 and "true" gives 1, all compared case-insensitively.
        // Any other text is inserted as is.
        if (adment == null || adment.equalsIgnoreCase("false") || adment.equalsIgnoreCase("null")) {
            strFilename = strFilename.replace("Korrekturmeldung", "0");
        } else if (adment.equalsIgnoreCase("true")) {
            strFilename = strFilename.replace("Korrekturmeldung", "1");
        } else {
            strFilename = strFilename.replace("Korrekturmeldung", adment);
        }


        // Write errors are caught and logged inside writeToFile, so execution continues to the
        // attachment.
        writeToFile(strReturn, strFilename);

        if (this.attachCSV) {
            // getBytes() uses the platform default charset.
            byte[] byteArray = strReturn.getBytes();

            if (this.documentName == null || this.documentName.equalsIgnoreCase("")) {
                this.setDocumentName("daten");
            }

            SerialBlob blob = new SerialBlob(byteArray);
            // The document is named after the built file name plus .csv and gets the CSV MIME
            // type.
            BlobDocument doc = documentManager.createBlobDocument(blob, strFilename + ".csv", "text/comma-separated-values", null, BlobDocument.class);

            doc.setParentFolder(processInstance.getParentFolder());
            // The folder's document list may be null, so a new list is created in that case.
            // contains() keeps the same document from being added twice before the list is set
            // back on the folder.
            List<Document> documents = processInstance.getParentFolder().getDocuments();
            if (documents == null) {
                documents = new ArrayList<Document>();
            }
            if (!documents.contains(doc)) {
                documents.add(doc);
            }
            processInstance.getParentFolder().setDocuments(documents);
            doc.setParentFolder(processInstance.getParentFolder());
        }
    }

    /*****************************
     *					*
     *		writetofile			*
     *					*
     *****************************/

    private void writeToFile(String strGot, String strPathGot) throws Exception {
        // A filePath that neither starts with "/" nor has a drive colon at index 1 (as in "C:") is
        // treated as relative and prefixed with the externalfilepath property, and the result is
        // stored back in the field. filePath must be set, and it is joined to the name with no
        // separator, so it should end with one or with a name prefix.
        if (!this.filePath.startsWith("/") && this.filePath.indexOf(":") != 1) {
            String path = DefaultConfiguration.getPropertyValue("externalfilepath");
            this.filePath = path + this.filePath;
        }
        try {
            // Erzeuge Objekte
            File ausgabedatei = new File(this.filePath + strPathGot + ".csv");
            // Names that resolve outside the export directory, such as "../x", are refused. The
            // IOException is caught below and only logged, so no file is written.
            if (!isInFolder(this.filePath, ausgabedatei)) {
                throw new IOException("Dateiname liegt ausserhalb des Exportverzeichnisses: " + strPathGot);
            }
            // FileWriter overwrites any existing file and uses the platform default charset.
            FileWriter fw = new FileWriter(ausgabedatei);
            BufferedWriter bw = new BufferedWriter(fw);

            bw.write(strGot);

            //close streams
            bw.close();
        } catch (IOException ioe) {
            logger.warn("Habe gefangen: " + ioe);
        }
    }

    /**
     * The base directory is the parent of folderPrefix plus "x", so "/data/export/" and
     * "/data/export/pre_" both give "/data/export". The target's canonical path, with ".." and
     * symbolic links resolved, must start with that base plus a separator. A sibling such as
     * "/data/export2/a.csv" therefore does not match.
     */
    private static boolean isInFolder(String folderPrefix, File target) throws IOException {
        File base = new File(folderPrefix + "x").getAbsoluteFile().getParentFile();
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Left-pads with zeros by recursion until the text is at least 14 characters, so "12345"
     * becomes "00000000012345"; longer input comes back unchanged. The argument must not be null.
     */
    public String fillNumbers(String strGot) {
        String strOut = strGot;
        if (strGot.length() <= 13) {
            strOut = "0" + strOut;
            strOut = fillNumbers(strOut);
        }
        return strOut;
    }

    /*****************************
     *					*
     *		Gettersetter		*
     *					*
     *****************************/

    public String getParameter() {
        return this.parameter;
    }

    /**
     * @param parameter the parameter to set
     */
    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    /**
     * @return the separator
     */
    public String getSeparator() {
        return this.separator;
    }

    /**
     * @param separator the separator to set
     */
    public void setSeparator(String separator) {
        this.separator = separator;
    }


    /**
     * @return the filePath
     */
    public String getFilePath() {
        return this.filePath;
    }

    /**
     * @param filePath the filePath to set
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * @return the attachCSV
     */
    public Boolean getAttachCSV() {
        return this.attachCSV;
    }

    /**
     * @param attachCSV the attachCSV to set
     */
    public void setAttachCSV(Boolean attachCSV) {
        this.attachCSV = attachCSV;
    }

    /**
     * @return the documentName
     */
    public String getDocumentName() {
        return this.documentName;
    }

    /**
     * @param documentName the documentName to set
     */
    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }



}
