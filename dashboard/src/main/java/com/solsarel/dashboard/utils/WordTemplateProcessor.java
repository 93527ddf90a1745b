/*
 * Fills tables in a Word document, given as bytes, with data. Tables whose combined text starts
 * with a widget placeholder are located, and each table is either filled with rows of strings or
 * replaced by a notice paragraph. getWidgetNames must run first, because it builds the
 * name-to-table map that fillDocument walks. fillDocument then merges each table's data, reusing
 * the existing rows, cells and formatting where they exist. It saves the package back to bytes.
 */
package com.solsarel.dashboard.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBElement;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.docx4j.TraversalUtil;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblGridCol;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;

/**
 * Utility method to process a Word Dashboard. Find tables containing widgetnames and table data
 * and fill the document with it. Used to replace widgetnames with actual tables
 */
public class WordTemplateProcessor {

    private byte[] docx;
    private WordprocessingMLPackage wordMLPackage;
    /**
     * Top-level content list of the document body; a load error leaves it null.
     */
    private List<Object> paragraphs;
    private ObjectFactory factory = Context.getWmlObjectFactory();
    /**
     * Filled by getWidgetNames. If two tables carry the same widget name, the later table replaces
     * the earlier one.
     */
    private Map<String, Tbl> widgetTblMap = new HashMap<>();
    /**
     * Per-column caches of paragraph, run and cell properties, keyed by column index. A row whose
     * cell lacks its own properties reuses the last ones seen in that column. They are cleared
     * after each table so formatting does not carry over into the next table.
     */
    private Map<Integer, PPr> pPrMap = new HashMap<>();
    private Map<Integer, RPr> rPrMap = new HashMap<>();
    private Map<Integer, TcPr> tcPrMap = new HashMap<>();

    public WordTemplateProcessor(byte[] docx) {
        try {
            this.docx = docx;
            this.wordMLPackage = WordprocessingMLPackage.load(new ByteArrayInputStream(this.docx));
            MainDocumentPart documentPart = wordMLPackage.getMainDocumentPart();
            Document wmlDocumentEl = documentPart.getContents();
            Body body = wmlDocumentEl.getBody();
            paragraphs = body.getContent();
        } catch (Docx4JException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each table's Text nodes are joined first, because Word may split one placeholder across
     * several runs.
     */
    public Set<String> getWidgetNames() {
        WordObjectFinder tblFinder = new WordObjectFinder(Tbl.class);
        new TraversalUtil(paragraphs, tblFinder);
        for (Object tbl : tblFinder.getResultset()) {
            Tbl table = (Tbl) tbl;
            WordObjectFinder textFinder = new WordObjectFinder(Text.class);
            new TraversalUtil(table.getContent(), textFinder);
            String tableContent = getTableContent(textFinder.getResultset());
            if (tableContent != null
                    && !StringUtils.isEmpty(tableContent)
                    && tableContent.startsWith("${widget.")) {
                // The prefix is stripped, and so is everything from the first closing brace
                // onward, so "${widget.Sales}" gives "Sales". The returned set is a live view of
                // the map's keys.
                String widgetName = tableContent.replaceAll("\\$\\{widget.|\\}.*", "");
                widgetTblMap.put(widgetName, table);
            }
        }
        return widgetTblMap.keySet();
    }

    /**
     * A widget missing from the result map has its table replaced by a notice paragraph.
     */
    public byte[] fillDocument(Map<String, List<List<String>>> resultMapGot) {
        for (String widgetName : widgetTblMap.keySet()) {
            if (!resultMapGot.containsKey(widgetName)) {
                removeTbl(widgetTblMap.get(widgetName), widgetName);
                continue;
            }
            Tbl tbl = widgetTblMap.get(widgetName);
            List<List<String>> tableContent = resultMapGot.get(widgetName);
            mergeTable(tbl, tableContent);
            pPrMap.clear();
            rPrMap.clear();
            tcPrMap.clear();
        }
        try {
            // The package is saved to a temporary file of this call's own and read back to obtain
            // bytes, then the file is deleted. On a save or IO error the previous bytes are
            // returned unchanged.
            File file = File.createTempFile("dashboard_tmp", ".docx");
            FileUtils.writeByteArrayToFile(file, docx);
            wordMLPackage.save(file);
            try (FileInputStream in = new FileInputStream(file)) {
                docx = IOUtils.toByteArray(in);
            }
            file.delete();
        } catch (Docx4JException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return docx;
    }

    /**
     * Row 0 of the content only sets the column count; rows from index 1 are written. The grid's
     * total width is split evenly with integer division, so 10000 across 3 columns gives 3333 per
     * column.
     */
    public void mergeTable(Tbl tbl, List<List<String>> tblContent) {
        int cols = tblContent.get(0).size();
        BigInteger gridWidth = getGridWidth(tbl).divide(BigInteger.valueOf(cols));
        createTblGrid(tbl, cols, gridWidth);
        createTblRows(tbl, tblContent, gridWidth);
    }

    /**
     * Content row i goes into table row i-1. If that index is out of range, or the item there is
     * not a Tr, a new row is inserted at that position.
     */
    public void createTblRows(Tbl tbl, List<List<String>> tblContent, BigInteger gridWidth) {
        for (int i = 1; i < tblContent.size(); i++) {
            List<String> content = tblContent.get(i);
            Tr tr = null;
            try {
                tr = (Tr) tbl.getContent().get(i - 1);
            } catch (Exception e) {
                tr = factory.createTr();
                tbl.getContent().add(i - 1, tr);
            }
            createTblCells(tr, content, gridWidth);
        }
    }

    /**
     * Cell i is reused when the row holds a wrapped Tc at that index; otherwise a new cell is
     * appended.
     */
    public void createTblCells(Tr tr, List<String> content, BigInteger gridWidth) {
        for (int i = 0; i < content.size(); i++) {
            String value = content.get(i);
            Tc tc = null;
            P p = null;
            PPr pPr = null;
            ParaRPr paraRPr = null;
            RPr rPr = null;
            try {
                tc = (Tc) ((JAXBElement) tr.getContent().get(i)).getValue();
            } catch (Exception e) {
                tc = factory.createTc();
                tr.getContent().add(tc);
            }
            // The first paragraph of the cell is emptied and refilled, so its formatting is kept
            // but the placeholder text is removed.
            try {
                p = (P) tc.getContent().get(0);
                p.getContent().clear();
            } catch (Exception e) {
                p = factory.createP();
                tc.getContent().add(p);
            }
            pPr = p.getPPr();
            if (pPr != null) {
                pPrMap.put(i, pPr);
            } else {
                pPr = pPrMap.get(i);
            }
            p.setPPr(pPr);
            // Run formatting is copied from the paragraph mark's run properties. If the paragraph
            // has no properties, the NullPointerException falls back to this column's cached run
            // properties.
            try {
                paraRPr = pPr.getRPr();
                rPr = getRPr(paraRPr);
                rPrMap.put(i, rPr);
            } catch (Exception e) {
                rPr = rPrMap.get(i);
            }
            // A cell with no properties borrows this column's cached ones, or gets fresh ones if
            // none are cached.
            TcPr tcPr = tc.getTcPr();
            if (tcPr != null) {
                tcPrMap.put(i, tcPr);
            } else {
                if (tcPrMap.containsKey(i)) {
                    tcPr = tcPrMap.get(i);
                } else {
                    tcPr = factory.createTcPr();
                }
            }
            tc.setTcPr(tcPr);
            // Every cell width is set to the even share in twentieths of a point, so it matches
            // the rebuilt grid.
            TblWidth tcWidth = Context.getWmlObjectFactory().createTblWidth();
            tcPr.setTcW(tcWidth);
            tcWidth.setType("dxa");
            tcWidth.setW(gridWidth);
            R r = factory.createR();
            p.getContent().add(r);
            r.setRPr(rPr);
            Text t = factory.createText();
            r.getContent().add(t);
            t.setValue(value);
        }
    }

    /**
     * The grid is replaced by cols equal columns. Their sum can fall short of the old total by the
     * division remainder.
     */
    public void createTblGrid(Tbl tbl, int cols, BigInteger gridWidth) {
        tbl.getTblGrid().getGridCol().clear();
        TblGridCol tblGridCol;
        for (int i = 0 ; i < cols ; i++) {
            tblGridCol = factory.createTblGridCol();
            tbl.getTblGrid().getGridCol().add(tblGridCol);
            tblGridCol.setW(gridWidth);
        }
    }

    /**
     * Adds up the widths of the existing grid columns; mergeTable calls it before the grid is
     * cleared.
     */
    public BigInteger getGridWidth(Tbl tbl) {
        BigInteger width = BigInteger.ZERO;
        for (TblGridCol col : tbl.getTblGrid().getGridCol()) {
            width = width.add(col.getW());
        }
        return width;
    }

    /**
     * Each item must be a Text, as WordObjectFinder(Text.class) collects them.
     */
    public String getTableContent(List<Object> textFields) {
        StringBuilder sb = new StringBuilder();
        Text t;
        for (Object textField : textFields) {
            t = (Text) textField;
            sb.append(t.getValue());
        }
        return sb.toString();
    }

    public void removeTbl(Tbl tbl, String widgetName) {
        // The table is looked for in the content of its parent (the body, or a cell for a nested
        // table) as a JAXBElement-wrapped Tbl, and the first match is swapped for a plain notice
        // paragraph.
        List<Object> tblParentContent = ((ContentAccessor) tbl.getParent()).getContent();
        Object contentItem;
        for (int i = 0 ; i < tblParentContent.size() ; i++) {
            contentItem = tblParentContent.get(i);
            // The loop keeps scanning after a match. The inserted paragraph is not a table, so it
            // is never matched again.
            if (contentItem instanceof JAXBElement && ((JAXBElement<?>) contentItem).getValue() instanceof Tbl) {
                Tbl thisTbl = (Tbl) ((JAXBElement<?>) contentItem).getValue();
                if (thisTbl.equals(tbl)) {
                    tblParentContent.remove(i);
                    P p = factory.createP();
                    tblParentContent.add(i, p);
                    R r = factory.createR();
                    p.getContent().add(r);
                    Text t = factory.createText();
                    r.getContent().add(t);
                    t.setValue("Widget \"" + widgetName + "\" not found in Dashboard");
                }
            }
        }
    }


    /**
     * Copies each property that has a setter on RPr by calling the ParaRPr getter of the same
     * name. A missing getter or a mismatched type raises an exception that is caught, so that
     * property is skipped. A null paraRPr throws a NullPointerException, which is not caught here
     * and reaches the caller.
     */
    public RPr getRPr(ParaRPr paraRPr){
        RPr rPr = factory.createRPr();
        // Only methods declared on RPr itself are scanned, not inherited ones.
        Method[] rPrMethods = rPr.getClass().getDeclaredMethods();
        Method getMethod;
        for (Method setMethod : rPrMethods) {
            String name = setMethod.getName();
            if (name.startsWith("set")) {
                String getName = name.replaceFirst("set", "get");
                try {
                    getMethod = paraRPr.getClass().getMethod(getName, (Class<?>[]) null);
                    Object val = getMethod.invoke(paraRPr, (Object[]) null);
                    setMethod.invoke(rPr, val);
                } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    // properties without a matching getter are skipped
                }
            }
        }
        return rPr;
    }

    /**
     * Collects visited nodes whose runtime class exactly equals the lookup class, so subclasses
     * are not matched. Returning null from apply lets TraversalUtil keep descending into children.
     */
    public class WordObjectFinder extends TraversalUtil.CallbackImpl {

        private Class<?> lookupClass;
        private List<Object> resultSet = new ArrayList<>();

        public WordObjectFinder(Class<?> lookupClass) {
            this.lookupClass = lookupClass;
        }

        @Override
        public List<Object> apply(Object o) {
            if(o.getClass().equals(lookupClass))
                resultSet.add(o);
            return null;
        }

        public List<Object> getResultset() {
            return resultSet;
        }
    }

}
