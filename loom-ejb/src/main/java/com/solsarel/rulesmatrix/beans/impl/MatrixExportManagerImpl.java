/*
 * Converts a rules matrix to and from a CSV table whose first row holds column definitions of the
 * form "name {type=...,wc=...}" and whose other rows hold cell values in row-position order.
 * Export loads the matrix by name, detaches it, sorts its rows and hands a string grid to
 * CSVHelper. Import rejects a name already used in the current client, reads and validates the
 * CSV, then creates the matrix and its columns, and afterwards each row, in separate new
 * transactions. Every import call goes through the injected self proxy, so the columns and each
 * row commit on their own.
 */
package com.solsarel.rulesmatrix.beans.impl;

import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.rulesmatrix.beans.MatrixExportManager;
import com.solsarel.rulesmatrix.beans.MatrixManager;
import com.solsarel.rulesmatrix.dao.MatrixDao;
import com.solsarel.rulesmatrix.entities.Matrix;
import com.solsarel.rulesmatrix.entities.MatrixColumn;
import com.solsarel.rulesmatrix.entities.MatrixColumnType;
import com.solsarel.rulesmatrix.entities.MatrixRow;
import com.solsarel.rulesmatrix.entities.MatrixVariable;
import com.solsarel.util.CSVHelper;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@SecurityDomain("loom")
@Interceptors({ LicenseInterceptor.class })
public class MatrixExportManagerImpl implements MatrixExportManager {

    private Log logger = LogFactory.getLog(getClass());

    @EJB
    private IdentityManager identityManager;

    @EJB
    private MatrixDao matrixDao;

    @EJB
    private MatrixManager matrixManager;

    // Calls through this container proxy apply REQUIRES_NEW to importMatrixAndColumns and
    // importMatrixRow; a plain this call would skip the container and run everything in the
    // caller's transaction.
    @EJB
    private MatrixExportManager self;

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    @Override
    public String exportMatrix(String mName, String encodingMode) {
	logger.info(String.format("Starting export of matrix '%s'", mName));
	Matrix matrix = matrixDao.getByName(mName);
	// Detached so that sorting the row list below cannot be written back to the database; the
	// lazy rows are loaded first, a detached matrix cannot load them.
	matrix.getRows().size();
	entityManager.detach(matrix);
	// One extra row for the header: a matrix with 3 rows gives a 4 x m grid, with row 0 holding
	// the column definitions.
	int n = matrix.getRows().size() + 1; // add header
	int m = matrix.getColumns().size();

	// prepare output table
	String[][] table = new String[n][m];
	int j = 0;
	int i = 0;
	for (MatrixColumn col : matrix.getColumns()) {
	    table[i][j++] = columnDefinitionStr(col);
	}
	List<MatrixRow> rows = matrix.getRows();
	// Sorts ascending by position, so the CSV lists rows in the matrix order and a later import
	// gives them positions 1..n in that same order.
	Collections.sort(rows, new Comparator<MatrixRow>() {
	    @Override
	    public int compare(MatrixRow o1, MatrixRow o2) {
		return (Long.valueOf(o1.getPosition())).compareTo(Long.valueOf(o2
			.getPosition()));
	    }
	});
	// i is raised before each row is written, so data lands in grid rows 1..n. A row with fewer
	// variables than columns leaves its trailing cells null.
	for (MatrixRow row : rows) {
	    i++;
	    j = 0;
	    for (MatrixVariable one : row.getVariablesList()) {
		table[i][j++] = one.strValue();
	    }
	}

	String filePath = CSVHelper.writeCSV(table, encodingMode, identityManager, logger);
	return filePath;
    }

    // Builds the header cell that importMatrixAndColumns parses back. For example, name "Owner"
    // with wildcards on gives "Owner {type=<type>,wc=true}", where the type part is the column
    // type's toString.
    private String columnDefinitionStr(MatrixColumn col) {
	StringBuilder sb = new StringBuilder();
	sb.append(col.getName()).append(" {type=").append(col.getType()).append(",wc=")
		.append(col.isWildcardEnabled()).append("}");
	return sb.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public String importMatrix(String filePath, String mName, long groupId, String encodingMode) {
	logger.info(String.format("Starting import of matrix '%s'", mName));
	Client currentClient = identityManager.getCurrentClient();

	// check for name duplication
	List<Matrix> mList = entityManager.createQuery(
		"select m from Matrix m where m.name = :mn and m.client = :cl").setParameter("mn",
		mName).setParameter("cl", currentClient).getResultList();
	// Names only need to be unique within the current client; the duplicate is reported as a
	// message, not thrown.
	if (mList.size() > 0) {
	    return String.format("Matrix '%s' already exists", mName);
	}

	logger.info("before csv");
	// read in csv file
	List<List<String>> table = null;
	// A read failure is only printed, which leaves table null; validateCsv then decides whether
	// the import goes on.
	try {
	    table = CSVHelper.readCsv(filePath, encodingMode);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	if (!CSVHelper.validateCsv(table)) {
	    logger.debug("Matrix import aborted: no valid CSV file was provided!");
	    return "Upload failed: please provide a valid CSV file for the import in the right format";
	}
	logger.info("after csv");

	// process header
	Matrix matrix = self.importMatrixAndColumns(groupId, mName, table, currentClient);
	logger.info("header done");
	// process rows
	int n = table.size();
	int m = table.get(0).size();
	for (int i = 1; i < n; i++) {
	    self.importMatrixRow(matrix, table.get(i), i, m, currentClient);
	}

	logger.info(String.format("Import of matrix '%s' done", mName));
	return "ok";
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Matrix importMatrixAndColumns(Long groupId, String mName, List<List<String>> table,
	    Client currentClient) {

	// EntityManager.find returns null when no group has this id, and the matrix is then stored
	// without an owner.
	Group owner = entityManager.find(Group.class, groupId);
	Matrix matrix = new Matrix(mName);
	matrix.setOwner(owner);
	matrix.setClient(currentClient);
	entityManager.persist(matrix);
	logger.info("matrix persisted");

	int m = table.get(0).size();
	for (int j = 0; j < m; j++) {
	    logger.info("header " + j);
	    String colStr = table.get(0).get(j);
	    // chop appended parameters
	    String colName = colStr.substring(0, colStr.lastIndexOf("{") - 1).trim();
	    String colParamStr = colStr.substring(colStr.lastIndexOf("{") + 1, colStr.lastIndexOf("}"));
	    String[] split = colParamStr.split(",");
	    Map<String, String> paramMap = new HashMap<String, String>();
	    for (String one : split) {
		String[] ps = one.split("=");
		// Each parameter must contain "=", or ps[1] fails. Repeated keys keep the last value.
		paramMap.put(ps[0].trim(), ps[1].trim());
	    }

	    MatrixColumn column = new MatrixColumn(colName);
	    column.setType(MatrixColumnType.fromString(paramMap.get("type")));
	    // parseBoolean gives false for a missing key and for anything other than "true" in any
	    // letter case.
	    column.setWildcardEnabled(Boolean.parseBoolean(paramMap.get("wc")));
	    column.setClient(currentClient);
	    column.setMatrix(matrix);
	    matrix.getColumns().add(column);

	}
	matrixDao.saveOrUpdate(matrix);
	return matrix;
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public MatrixRow importMatrixRow(Matrix matrix, List<String> csvRow, int positionInMatrix,
	    int numberOfColumns, Client currentClient) {

	Calendar begin = Calendar.getInstance();
	List<MatrixColumn> cols = matrix.getColumns();
	MatrixRow row = new MatrixRow();
	row.setPosition(positionInMatrix);
	row.setClient(currentClient);
	// Cells are matched to columns by index. This relies on the matrix column list keeping the
	// header order in which importMatrixAndColumns added the columns.
	for (int j = 0; j < numberOfColumns; j++) {
	    String value = csvRow.get(j);
	    // Empty cells become null. For identity and group columns, a null then skips the lookup
	    // and falls through to default, because the break sits inside the if.
	    value = value.isEmpty() ? null : value;
	    MatrixColumnType coltype = (cols.get(j)).getType();
	    MatrixVariable var = null;
	    switch (coltype) {
	    case IDENTITY:
	    case RESULT_IDENTITY:
	    case GROUP:
	    case RESULT_GROUP:
		if (value != null) {
		    // identity with format: user(name) or group(name)
		    String clName = value.substring(0, value.lastIndexOf("(")).trim();
		    String name = value.substring(value.lastIndexOf("(") + 1, value.lastIndexOf(")"))
			    .trim();
		    String className = null;
		    if (clName.equalsIgnoreCase("user")) {
			className = User.class.getName();
		    } else {
			className = Group.class.getName();
		    }
		    // The entity name in the query comes from the class chosen above, never from the CSV
		    // text. The name and client are bound as parameters.
		    Query query = entityManager.createQuery("select o from " + className
			    + " o where (o.name = :nm) and (o.client = :cc)");
		    List<?> identities = query.setParameter("nm", name)
			    .setParameter("cc", currentClient).getResultList();
		    Object object = null;
		    if (identities.size() == 0) {
			throw new GenericException(String.format("%s '%s' does not exist in this client", clName, name));
		    }
		    object = identities.get(0);
		    // When several entities match, the first result is used. The variable stores its id as
		    // a string.
		    var = matrixManager.createVariable(cols.get(j), ((Identity) object).getId() + "");
		    break;
		}
	    default:
		var = matrixManager.createVariable(cols.get(j), value);
	    }
	    // The position in the row equals the column index j, which keeps variables aligned with
	    // columns.
	    var.setPositionInRow(j);
	    row.getVariables().add(var);
	}
	row.setMatrix(matrix);
	matrixDao.saveOrUpdate(row);

	// Only rows that take over 100 ms are logged, which keeps the log short for large imports.
	long millis = Calendar.getInstance().getTimeInMillis() - begin.getTimeInMillis();
	if (millis > 100) {
	    logger.info("matrix row " + positionInMatrix + " took more then 100ms: took " + millis
		    + "ms");
	}
	return row;
    }

}
