/*
 * Runs a stateless EJB, also published as a SOAP web service, that manages rules matrices. Each
 * matrix has typed columns and ordered rows, and each row holds one typed variable per column,
 * stored through MatrixDao and the JPA EntityManager. The admin methods take strings split on
 * "~%~", with "~§~" separating the parts of one entry. They use them to create and edit matrices,
 * columns and rows, and they keep row positions 1-based by moving rows through temporary zero or
 * negative values with flushes in between. Cell values are read and written by reflection on a
 * field named "value", and parseValue turns strings into column-typed objects.
 * findMaxMatchRatingRow scores every row against column/value pairs and returns the best one,
 * while getFilteredRows builds native SQL from a "filter" request header.
 */
package com.solsarel.rulesmatrix.beans.impl;

import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.rulesmatrix.beans.MatrixManager;
import com.solsarel.rulesmatrix.dao.MatrixDao;
import com.solsarel.rulesmatrix.entities.Matrix;
import com.solsarel.rulesmatrix.entities.MatrixColumn;
import com.solsarel.rulesmatrix.entities.MatrixColumnType;
import com.solsarel.rulesmatrix.entities.MatrixRow;
import com.solsarel.rulesmatrix.entities.MatrixVariable;
import com.solsarel.util.HibernateHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.WsContextHelper;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.hibernate.proxy.HibernateProxy;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.exe.ExecutionContext;

@Stateless
@SecurityDomain("loom")
@WebService(name = "MatrixManager", targetNamespace = "http://www.vendor.example/MatrixManager", portName = "MatrixManagerSOAP")
@Interceptors({ LicenseInterceptor.class, UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class })
public class MatrixManagerImpl implements MatrixManager {

	private Log logger = LogFactory.getLog(getClass());

	// Read only by getFilteredRows, which takes the incoming SOAP request headers from it.
	@Resource
	private WebServiceContext wsContext;
	@SuppressWarnings("unused")
	@Resource
	private SessionContext sessionContext;
	@EJB
	private MatrixDao matrixDao;
	// Supplies the current client, which scopes the position queries, the row lookup in moveRowDnD
	// and the client of new rows.
	@EJB
	private IdentityManager identityManager;
	// Used for JPQL and native queries, for the explicit flushes that order position updates, and
	// to unwrap the Hibernate Session for raw JDBC batches.
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@Override
	@WebMethod
	@SuppressWarnings("unchecked")
	public List<Matrix> getAll() {
		// Renumbers rows before listing when the count check reports more than one row without a
		// position, so the returned matrices carry usable positions.
		if (!rowsPositionsInitialized()) {
			initRowsPositions();
		}
		return matrixDao.getAll();
	}

	// Selects the client's rows that have at least two distinct variables with positionInRow below
	// 1. It numbers each such row's variables 0, 1, 2 in the iteration order of the collection.
	// The entities are managed, so the new values are written when the persistence context
	// flushes.
	@SuppressWarnings("unused")
	private void initVariablesPositions() {
		Query q = entityManager
				.createQuery("select r from MatrixRow r "
						+ "join r.variables v1 "
						+ "join r.variables v2 "
						+ "where r.client = :client and v1.positionInRow < 1 and v2.positionInRow < 1 and v1 != v2");
		List<MatrixRow> rows = q.setParameter("client",
				identityManager.getCurrentClient()).getResultList();
		for (MatrixRow one : rows) {
			int cnt = 0;
			for (MatrixVariable v : one.getVariables()) {
				v.setPositionInRow(cnt++);
			}
		}
	}

	// The self-join counts ordered pairs, so one row with two unpositioned variables a and b
	// yields (a,b) and (b,a), a count of 2, and the method returns false. A count of 0 or 1
	// returns true.
	@SuppressWarnings("unused")
	private boolean variablesPositionsInitialized() {
		String qStr = "select count(r) from MatrixRow r "
				+ "join r.variables v1 " + "join r.variables v2 "
				+ "where r.client = :client "
				+ "and v1.positionInRow < 1 "
				+ "and v2.positionInRow < 1 "
				+ "and v1 != v2";
		Query q = entityManager.createQuery(qStr);
		long res = (Long) q.setParameter("client",
				identityManager.getCurrentClient()).getSingleResult();
		if (res > 1) {
			return false;
		} else {
			return true;
		}
	}

	// Takes every matrix of the current client that has a row with position below 1 and renumbers
	// all its rows 1..n in the order getRows() returns them. For example, three rows become 1, 2,
	// 3.
	private void initRowsPositions() {
		Query q = entityManager
				.createQuery("select distinct(r.matrix) from MatrixRow r "
						+ "where r.client = :client "
						+ "and r.position < 1");
		List<Matrix> matrices = q.setParameter("client",
				identityManager.getCurrentClient()).getResultList();
		for (Matrix one : matrices) {
			long cnt = 1;
			for (MatrixRow row : one.getRows()) {
				row.setPosition(cnt++);
			}
		}
	}

	// Returns false only when more than one row of the client has a position below 1, so a single
	// row at 0 still counts as initialized.
	private boolean rowsPositionsInitialized() {
		Query q = entityManager.createQuery("select count(r) from MatrixRow r "
				+ "where r.client = :client and r.position < 1");
		long res = (Long) q.setParameter("client",
				identityManager.getCurrentClient()).getSingleResult();
		if (res > 1) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	@WebMethod
	public Matrix getOne(long matrixId) {
		Matrix res = matrixDao.get(Matrix.class, matrixId);
		HibernateHelper.initProxy(res.getClient());
		HibernateHelper.initProxy(res.getOwner());
		return res;
	}

	// Maps column name to enum constant name, which getFilteredRows compares against the variable
	// table's type column. With duplicate column names the later column wins.
	private Map<String, String> buildColToTypeMap(long matrixId) {
		Map<String, String> resMap = new HashMap<String, String>();
		Matrix matrix = matrixDao.get(Matrix.class, matrixId);
		for (MatrixColumn col : matrix.getColumns()) {
			resMap.put(col.getName(), col.getType().name());
		}
		return resMap;
	}

	// Maps each column name to the table that holds its values. Types with no case here, such as
	// identity and group columns, fall back to the string table.
	private Map<String, String> buildColToTableMap(long matrixId) {
		Map<String, String> resMap = new HashMap<String, String>();
		Matrix matrix = matrixDao.get(Matrix.class, matrixId);
		for (MatrixColumn col : matrix.getColumns()) {
			String tbl = "LOOM_MATRIX_VARIABLE_STRING";
			switch (col.getType()) {
			case STRING:
			case RESULT_STRING:
				tbl = "LOOM_MATRIX_VARIABLE_STRING";
				break;
			case LONG:
			case RESULT_LONG:
				tbl = "LOOM_MATRIX_VARIABLE_LONG";
				break;
			case FLOAT:
			case RESULT_FLOAT:
				tbl = "LOOM_MATRIX_VARIABLE_FLOAT";
				break;
			case BOOLEAN:
			case RESULT_BOOLEAN:
				tbl = "LOOM_MATRIX_VARIABLE_BOOLEAN";
				break;
			default:
				tbl = "LOOM_MATRIX_VARIABLE_STRING";
				break;
			}
			resMap.put(col.getName(), tbl);
		}
		return resMap;
	}

	@Override
	@WebMethod
	public Matrix getOneByName(String matrixName) {
		return matrixDao.getByName(matrixName);
	}

	@Override
	@WebMethod
	public Group testName(String matrixName) {
		Matrix matrix = getOneByName(matrixName);
		return matrix != null ? (Group)HibernateHelper.initProxy(matrix.getOwner()) : null;
	}
	
	@Override
	@WebMethod
	@RolesAllowed("rulesadministrator")
	public Matrix createMatrix(long ownerId, String matrixName,
			String columnNamesStr, String columnTypesStr, String enableWCStr) {

		// check if the name already exists
		if (doesAlreadyExist(matrixName))
			throw new GenericException("msgMatrixAlreadyExistsForThisClient");

		// new matrix
		Matrix matrix = new Matrix(matrixName);
		// The matrix is persisted before its columns are built, and the columns are saved with it
		// by the saveOrUpdate at the end.
		matrix.setClient(matrixDao.getCurrentClient());
		matrix.setOwner(matrixDao.get(Group.class, ownerId));
		matrixDao.persist(matrix);
		// The three lists run in parallel, so entry i of each describes column i. columnTypes
		// needs at least as many entries as columnNames, otherwise the get or valueOf call throws
		// and the exception leaves the method.
		List<String> columnNames = strToStringArray(columnNamesStr, "~%~");
		List<String> columnTypes = strToStringArray(columnTypesStr, "~%~");
		List<String> enableWildcards = strToStringArray(enableWCStr, "~%~");
		for (int i = 0; i < columnNames.size(); i++) {
			String columnName = columnNames.get(i);
			MatrixColumn column = new MatrixColumn(columnName);
			column.setMatrix(matrix);
			column.setType(MatrixColumnType.valueOf(columnTypes.get(i)));
			// Boolean.parseBoolean never throws and returns false for anything but "true" in any
			// case. Only a missing entry reaches the catch, through IndexOutOfBoundsException.
			// Example: names "A~%~B" with wildcards "false" gives A false and B true.
			try {
				column.setWildcardEnabled(Boolean.parseBoolean(enableWildcards
						.get(i)));
			} catch (Exception e) {
				logger.info(String
						.format("wildcard not set in matrix col '%s' - will be set to true",
								column.getName()));
				column.setWildcardEnabled(true);
			}
			matrix.getColumns().add(column);
		}
		matrixDao.saveOrUpdate(matrix);
		return matrix;
	}

	// Each column mapping reads "id~§~name~§~type", and an id of -1 adds a new column. The method
	// renames or adds columns first, then deletes the listed columns along with their cells and
	// any row left without variables, and last reapplies wildcard flags by final column index.
	@Override
	@WebMethod
	@RolesAllowed("rulesadministrator")
	public Matrix editMatrix(long matrixId, long ownerId, String matrixName,
			String columnMappingsStr, String deleteColumnsStr,
			String enableWCStr) {
		Matrix matrix = matrixDao.get(Matrix.class, matrixId);
		matrix.setOwner(matrixDao.get(Group.class, ownerId));
		matrix.setName(matrixName);
		List<String> columnMappings = strToStringArray(columnMappingsStr,
				"~%~");
		List<String> enableWildcards = strToStringArray(enableWCStr, "~%~");
		List<Long> deleteColumnsIds = idsStrToLongArray(deleteColumnsStr);
		for (String columnMapping : columnMappings) {
			List<String> mapping = strToStringArray(columnMapping, "~§~");
			Long columnId = Long.valueOf(mapping.get(0));
			// is column to be deleted?
			if (deleteColumnsIds.contains(columnId))
				continue;
			// The lookup happens before the -1 check, and for a new column its result is replaced
			// below.
			MatrixColumn column = matrixDao.get(
					MatrixColumn.class, columnId.longValue());
			String columnName = mapping.get(1);
			// is column to be added?
			if (columnId == -1) {
				column = new MatrixColumn(columnName);
				column.setMatrix(matrix);
				column.setType(MatrixColumnType.valueOf(mapping.get(2)));
				int size = matrix.getColumns().size();
				for (MatrixRow row : matrix.getRows()) {
					MatrixVariable var = createVariable(column, null);
					var.setPositionInRow(size);
					row.getVariables().add(var);
				}
				matrix.getColumns().add(column);
			} else {
				if (!column.getName().equals(columnName)) {
					column.setName(columnName);
				}
			}
		}
		matrixDao.saveOrUpdate(matrix);
		// Collects the ids of rows whose only variable is the one being deleted; they are removed
		// after the column loop.
		List<Long> removeRows = new ArrayList<Long>();
		List<MatrixColumn> deleteColumns = matrixDao.<MatrixColumn> get(
				MatrixColumn.class, deleteColumnsIds);
		// A snapshot taken before any deletion, so removing earlier deleted columns from
		// matrix.getColumns() does not shift the idx of later ones.
		List<MatrixColumn> origColumns = new ArrayList<MatrixColumn>(matrix.getColumns());
		for (MatrixColumn deleteColumn : deleteColumns) {
			int idx = origColumns.indexOf(deleteColumn);
			// delete var from db
			Iterator<MatrixRow> rowIt = matrix.getRows().iterator();
			List<Long> ids2Delete = new ArrayList<Long>();
			while (rowIt.hasNext()) {
				MatrixRow row = rowIt.next();
				// if only one variable in the row - delete the row
				if (row.getVariables().size() == 1)
					removeRows.add(row.getId());
				// A row's cell for a column sits at the same index as the column, so idx picks the
				// variable to delete.
				MatrixVariable var2Delete = row.getVariablesList().get(idx);
				ids2Delete.add(var2Delete.getId());

				// ids2Delete keeps growing across rows while the Work runs once per row, so each
				// batch repeats the deletes of ids collected earlier for this column. Each id is
				// deleted from the link table and from the value table of the column's type.
				Session session = (Session) entityManager.getDelegate();
				Work work = new Work() {

					@Override
					public void execute(Connection connection)
							throws SQLException {
						Statement st = connection.createStatement();
						for (Long idl : ids2Delete) {
							st.addBatch("DELETE FROM LOOM_MATRIX_VARIABLE WHERE VAR_ID = "
									+ idl);
							st.addBatch("DELETE FROM "
									+ deleteColumn.getType().tableName()
									+ " WHERE id = " + idl);
						}
						st.executeBatch();
					}
				};
				session.doWork(work);
			}
			matrix.getColumns().remove(deleteColumn);
			matrixDao.delete(deleteColumn);
			matrixDao.saveOrUpdate(matrix);
		}
		// Flushes the column deletions before removeRow runs its position query and its row moves.
		entityManager.flush();
		for (Long idl : removeRows) {
			removeRow(idl);
		}
		entityManager.flush();
		// Flags are applied by index in the final column order, after deleted columns are gone. A
		// missing entry again reaches the catch and yields true.
		for (int i = 0; i < matrix.getColumns().size(); i++) {
			MatrixColumn col = matrix.getColumns().get(i);
			try {
				col.setWildcardEnabled(Boolean.parseBoolean(enableWildcards
						.get(i)));
			} catch (Exception e) {
				logger.info(String
						.format("wildcard not set in matrix col '%s' - will be set to true",
								col.getName()));
				col.setWildcardEnabled(true);
			}
		}
		matrixDao.saveOrUpdate(matrix);
		return matrix;
	}

	@Override
	@WebMethod
	@RolesAllowed("rulesadministrator")
	public void removeMatrix(long matrixId) {
		matrixDao.delete(matrixDao.get(Matrix.class, matrixId));
	}

	// Builds one variable per column in column order. A missing or empty value becomes null. The
	// row goes last, at max position plus one, and when pos is greater than 0 it is then moved to
	// 1-based position pos.
	@Override
	@WebMethod
	@RolesAllowed("rulesadministrator")
	public MatrixRow createRow(long matrixId, String valuesStr, long pos) {
		MatrixRow row = new MatrixRow();
		row.setClient(identityManager.getCurrentClient());
		Matrix matrix = matrixDao.get(Matrix.class, matrixId);
		List<String> values = strToStringArray(valuesStr, "~%~");
		for (int i = 0; i < matrix.getColumns().size(); i++) {
			String value = null;
			// A values list shorter than the column count throws IndexOutOfBoundsException here,
			// and the empty catch leaves value null.
			try {
				value = !(values.get(i).isEmpty()) ? values.get(i) : null;
			} catch (Exception e) {
			}
			MatrixVariable var = createVariable(matrix.getColumns().get(i),
					value);
			var.setPositionInRow(i);
			row.getVariables().add(var);
		}
		row.setMatrix(matrix);
		matrix.getRows().add(row);
		matrixDao.saveOrUpdate(row);
		matrixDao.saveOrUpdate(matrix);
		Query q = entityManager
				.createQuery("select max(r.position) from MatrixRow r where r.matrix = :matrix");
		long maxPos = (Long) q.setParameter("matrix", matrix)
				.getSingleResult();
		row.setPosition(++maxPos);
		// Positions are 1-based and moveRowDnD takes 0-based indices. Example: rows at 1..4 and
		// the new row at 5 with pos 2 gives moveRowDnD(id, 4, 1), so the new row ends at 2 and the
		// old rows 2..4 become 3..5. The row is reloaded afterwards so the moved position is
		// returned.
		if (pos > 0) {
			entityManager.flush();
			moveRowDnD(matrixId, row.getPosition() - 1, pos - 1);
			row = entityManager.find(MatrixRow.class, row.getId());
		}
		return row;
	}

	// Values are matched to variables by index in getVariablesList. A shorter or empty list sets
	// the trailing cells to null, and a non-numeric value for a number cell leaves that cell
	// unchanged (see setVariableValue).
	@Override
	@WebMethod
	@RolesAllowed("rulesadministrator")
	public MatrixRow editRow(long rowId, String valuesStr, long pos) {
		MatrixRow row = matrixDao.get(MatrixRow.class, rowId);
		List<String> values = strToStringArray(valuesStr, "~%~");
		for (int i = 0; i < row.getVariables().size(); i++) {
			String value = null;
			try {
				value = !(values.get(i).isEmpty()) ? values.get(i) : null;
			} catch (Exception e) {
			}
			setVariableValue(row.getVariablesList().get(i), value);
		}
		matrixDao.saveOrUpdate(row);
		if (pos > 0) {
			entityManager.flush();
			moveRowDnD(row.getMatrix().getId(), row.getPosition() - 1, pos - 1);
			row = entityManager.find(MatrixRow.class, row.getId());
		}
		HibernateHelper.initProxy(row.getMatrix());
		HibernateHelper.initProxy(row.getClient());
		return row;
	}

	@Override
	@WebMethod
	@RolesAllowed("rulesadministrator")
	public void removeRow(long rowId) {
		MatrixRow row = matrixDao.get(MatrixRow.class, rowId);
		Matrix matrix = row.getMatrix();
		// Moving the row to the end first closes the gap in the numbering. Example: rows 1..4 and
		// removing row 2 gives the index 1000000, clamped to 3. Rows at 3 and 4 become 2 and 3,
		// the removed row gets 4, and it is then deleted.
		moveRowDnD(matrix.getId(), row.getPosition() - 1, 1000000);
		matrix.getRows().remove(row);
		matrixDao.saveOrUpdate(matrix);
		matrixDao.delete(row);
	}

	@Override
	@WebMethod
	@RolesAllowed("rulesadministrator")
	public List<MatrixColumnType> getAllTypes() {
		return Arrays.asList(MatrixColumnType.values());
	}

	// Instantiates the column type's DTO class through its no-argument constructor, fills value
	// and type by reflection and persists it. It returns null, after logging, when instantiation
	// fails.
	@Override
	public MatrixVariable createVariable(MatrixColumn column, String strValue) {
		Class<?> dto = column.getType().getDtoClass();
		try {
			Object dtoVariable = dto.newInstance();
			setVariableValue(dtoVariable, strValue);
			setVariableType(dtoVariable, column.getType());
			matrixDao.persist(dtoVariable);
			return (MatrixVariable) dtoVariable;
		} catch (InstantiationException e) {
			logger.warn(e);
		} catch (IllegalAccessException e) {
			logger.warn(e);
		} catch (SecurityException e) {
			logger.warn(e);
		}
		return null;
	}

	@Override
	@WebMethod(exclude = true)
	public Object getVariableValue(Object dtoVariable) {
		// The proxy is initialized and unwrapped because getDeclaredField sees only fields
		// declared on that exact class, and a proxy class does not declare "value". Reflection
		// failures are logged and give null.
		try {
			if (!Hibernate.isInitialized(dtoVariable))
				Hibernate.initialize(dtoVariable);
			if (dtoVariable instanceof HibernateProxy)
				dtoVariable = ((HibernateProxy) dtoVariable)
						.getHibernateLazyInitializer().getImplementation();
			Class<?> variableClass = Hibernate.getClass(dtoVariable);
			Field valField = variableClass.getDeclaredField("value");
			valField.setAccessible(true);
			return valField.get(dtoVariable);
		} catch (NoSuchFieldException e) {
			logger.warn(e);
		} catch (SecurityException e) {
			logger.warn(e);
		} catch (IllegalArgumentException e) {
			logger.warn(e);
		} catch (IllegalAccessException e) {
			logger.warn(e);
		}
		return null;
	}

	@Override
	@WebMethod(exclude = true)
	public void setVariableValue(Object dtoVariable, String strValue) {
		if (!Hibernate.isInitialized(dtoVariable))
			Hibernate.initialize(dtoVariable);
		if (dtoVariable instanceof HibernateProxy)
			dtoVariable = ((HibernateProxy) dtoVariable)
					.getHibernateLazyInitializer().getImplementation();
		// NumberFormatException from parseValue is an IllegalArgumentException, so a non-numeric
		// string for a number field is logged here and the field keeps its previous value.
		try {
			// the column type is derived from the value field
			Field valField = dtoVariable.getClass().getDeclaredField("value");
			Object value = parseValue(MatrixColumnType.valueOf(valField), strValue);
			valField.setAccessible(true);
			valField.set(dtoVariable, value);
		} catch (NoSuchFieldException e) {
			logger.warn(e);
		} catch (SecurityException e) {
			logger.warn(e);
		} catch (IllegalArgumentException e) {
			logger.warn(e);
		} catch (IllegalAccessException e) {
			logger.warn(e);
		}
	}

	@Override
	@WebMethod(exclude = true)
	public void setVariableType(Object dtoVariable, MatrixColumnType type) {
		// The "type" field is looked up on the direct superclass of the object's runtime class.
		// The object must therefore be the concrete DTO instance, as createVariable passes it, and
		// not a proxy.
		try {
			Field typeField = dtoVariable.getClass().getSuperclass()
					.getDeclaredField("type");
			typeField.setAccessible(true);
			typeField.set(dtoVariable, type);
		} catch (NoSuchFieldException e) {
			logger.warn(e);
		} catch (SecurityException e) {
			logger.warn(e);
		} catch (IllegalArgumentException e) {
			logger.warn(e);
		} catch (IllegalAccessException e) {
			logger.warn(e);
		}
	}

	// null gives null. "*" is kept for string types and means no value for all other types. Long
	// columns parse as double and round half up, so "2.5" gives 3 and "-2.5" gives -2. Float
	// columns accept a comma, so "1,5" gives 1.5. Boolean columns give true only for "true" in any
	// case. Identity and group columns load the entity by numeric id. Any other type gives null.
	@Override
	@WebMethod(exclude = true)
	public Object parseValue(MatrixColumnType type, String strValue) {
		if (strValue == null) {
			return null;
		}
		if (type.equals(MatrixColumnType.STRING)
				|| type.equals(MatrixColumnType.RESULT_STRING)) {
			// String("*") is also allowed
			if (strValue != null && strValue.equals("*")) {
				return strValue;
			}
		} else {
			// for other types "*" means no value
			if (strValue == null || strValue.equals("*")) {
				return null;
			}
		}
		switch (type) {
		case STRING:
		case RESULT_STRING:
			return strValue;
		case LONG:
		case RESULT_LONG:
			return strValue != null ? Math.round(Double
					.parseDouble(strValue)) : null;
		case FLOAT:
		case RESULT_FLOAT:
			return strValue != null ? Float.valueOf(strValue.replace(',', '.'))
					: null;
		case BOOLEAN:
		case RESULT_BOOLEAN:
			return strValue != null ? Boolean.valueOf(strValue) : null;
		case IDENTITY:
		case RESULT_IDENTITY:
			return strValue != null ? matrixDao.get(Identity.class,
					Long.valueOf(strValue).longValue()) : null;
		case GROUP:
		case RESULT_GROUP:
			return strValue != null ? matrixDao.get(Group.class,
					Long.valueOf(strValue).longValue()) : null;
		default:
			return null;
		}
	}

	@Override
	@WebMethod(exclude = true)
	public List<Long> idsStrToLongArray(String idsStr) {
		if (idsStr.isEmpty()) {
			return new ArrayList<Long>();
		}
		List<String> strIds = strToStringArray(idsStr, "~%~");
		List<Long> longIds = new ArrayList<Long>();
		for (String idStr : strIds) {
			longIds.add(Long.valueOf(idStr));
		}
		return longIds;
	}

	@Override
	@WebMethod(exclude = true)
	public List<String> strToStringArray(String str, String seperator) {
		if (str.isEmpty()) {
			return new ArrayList<String>();
		}
		List<String> result = new ArrayList<String>();
		List<String> strSplit = Arrays.asList(str.split(seperator));
		for (String one : strSplit) {
			if ((strSplit.size() == 1) && one.isEmpty()) {
				break;
			}
			result.add(one);
		}
		return result;
	}

	private boolean doesAlreadyExist(String matrixName) {
		return getOneByName(matrixName) != null;
	}

	// Swaps the row with the nearest row above it. Example: row at 3 and upper row at 2. The upper
	// row goes to -1 and is flushed, the row goes to 2 and is flushed, and the upper row then gets
	// 3. At each flush no two rows share a position. The top row has no upper row and is left
	// unchanged.
	@Override
	@RolesAllowed("rulesadministrator")
	public void moveRowUp(long rowId) {
		MatrixRow row = matrixDao.get(MatrixRow.class, rowId);
		if (row == null)
			return;
		if (row.getPosition() > 0) {
			Query q = entityManager
					.createQuery("select r from MatrixRow r where r.matrix = :matrix and r.position < :pos order by r.position desc");
			try {
				MatrixRow upperRow = (MatrixRow) q
						.setParameter("matrix",
								HibernateHelper.initProxy(row.getMatrix()))
						.setParameter("pos", row.getPosition())
						.setMaxResults(1).getSingleResult();
				long rPos = row.getPosition();
				long uPos = upperRow.getPosition();
				upperRow.setPosition(-1);
				entityManager.flush();
				row.setPosition(uPos);
				entityManager.flush();
				upperRow.setPosition(rPos);
			} catch (NoResultException e) {
				// case if top row is selected
			}
		}
	}

	@Override
	@RolesAllowed("rulesadministrator")
	public void moveRowDown(long rowId) {
		MatrixRow row = matrixDao.get(MatrixRow.class, rowId);
		if (row == null)
			return;
		int totalRows = row.getMatrix().getRows().size();
		// Positions are 1-based, so the row at position n among n rows fails this check and stays
		// where it is. With 4 rows, a row at 4 is not moved.
		if (row.getPosition() < totalRows) {
			Query q = entityManager
					.createQuery("select r from MatrixRow r where r.matrix = :matrix and r.position > :pos order by r.position asc");
			try {
				MatrixRow lowerRow = (MatrixRow) q
						.setParameter("matrix",
								HibernateHelper.initProxy(row.getMatrix()))
						.setParameter("pos", row.getPosition())
						.setMaxResults(1).getSingleResult();
				long rPos = row.getPosition();
				long lPos = lowerRow.getPosition();
				lowerRow.setPosition(-1);
				entityManager.flush();
				row.setPosition(lPos);
				entityManager.flush();
				lowerRow.setPosition(rPos);
			} catch (NoResultException e) {
				// case if bottom row is selected
			}
		}
	}

	// Takes 0-based indices into the client's rows of the matrix, ordered by position, and assumes
	// position equals index plus one. It moves the row at oldPosNatural to newPosNatural and
	// shifts each row in between by one.
	@Override
	public void moveRowDnD(long matrixId, long oldPosNatural,
			long newPosNatural) {
		Query q = entityManager
				.createQuery("select r from MatrixRow r where r.matrix.id = :matrixId "
						+ "and r.client = :client order by r.position asc");
		List<MatrixRow> rows = q
				.setParameter("matrixId", matrixId)
				.setParameter("client", identityManager.getCurrentClient())
				.getResultList();

		// A negative old index, for example from a row still at position 0, and an unchanged index
		// are logged and change nothing.
		if ((0 <= oldPosNatural) && (oldPosNatural != newPosNatural)) {
			// Clamps a target beyond the list to the last index; removeRow relies on this with
			// 1000000.
			if (newPosNatural >= rows.size()) {
				newPosNatural = rows.size() - 1;
			}
			MatrixRow oldRow = rows.get((int) oldPosNatural);
			if (oldPosNatural < newPosNatural) {
				// Rows in between are first parked at their negated target. Example: positions
				// 1..5 and moving index 1 to 3. Positions 3 and 4 become -2 and -3, then the moved
				// row becomes 0, then the parked rows become 2 and 3, and the moved row ends at 4.
				// The flushes make sure no two rows share a position at any write.
				for (long i = oldPosNatural + 1; i <= newPosNatural; i++) {
					rows.get((int) i).setPosition(-1
							* (rows.get((int) i).getPosition() - 1));
				}
				entityManager.flush();
				oldRow.setPosition(0);
				entityManager.flush();
				for (long i = oldPosNatural + 1; i <= newPosNatural; i++) {
					rows.get((int) i).setPosition(
							-1 * rows.get((int) i).getPosition());
				}
			} else {
				// The mirror case for moving up. Example: moving index 3 to 1 parks positions 2
				// and 3 as -3 and -4, then sets them to 3 and 4, and the moved row gets 2.
				for (long i = oldPosNatural - 1; i >= newPosNatural; i--) {
					rows.get((int) i).setPosition(-1
							* (rows.get((int) i).getPosition() + 1));
				}
				entityManager.flush();
				oldRow.setPosition(0);
				entityManager.flush();
				for (long i = oldPosNatural - 1; i >= newPosNatural; i--) {
					rows.get((int) i).setPosition(
							-1 * rows.get((int) i).getPosition());
				}
			}
			// Written at the next flush or commit, once every other row already has its final
			// position.
			oldRow.setPosition(newPosNatural + 1);
		} else {
			logger.info("Unable to swap rows (maybe because it was a new row) - old position: "
					+ oldPosNatural + " new position: " + newPosNatural);
		}
	}

	// Walks each row's variables in collection order and sets positionInRow to 0, 1, 2, up to the
	// column count. It returns how many it changed. Example: 3 columns and positions 0,2,2 means
	// only the second is fixed, to 1, and 1 is returned. Variables beyond the column count are
	// left untouched.
	@Override
	public long initVariablesPosition(long matrixId) {
		Matrix matrix = matrixDao.get(Matrix.class, matrixId);
		int total = matrix.getColumns().size();
		long fixed = 0;
		for (MatrixRow row : matrix.getRows()) {
			Iterator<MatrixVariable> varIter = row.getVariables().iterator();
			int correctPos = 0;
			while (varIter.hasNext() && correctPos < total) {
				MatrixVariable var = varIter.next();
				if (var.getPositionInRow() != correctPos) {
					var.setPositionInRow(correctPos);
					fixed++;
				}
				correctPos++;
			}
		}
		return fixed;
	}

	// filters the rows by the "filter" request header; without a filter all rows are returned
	@SuppressWarnings("unchecked")
	@Override
	public List<MatrixRow> getFilteredRows(long matrixId) {
		List<MatrixRow> res = new ArrayList<MatrixRow>();
		String filter = null;
		// Only the first value of the "filter" header is used.
		Map<String, Object> requestHeaders = WsContextHelper.getRequestHeaders(wsContext);
		if (requestHeaders != null) {
			List<String> filterStrL = (List<String>) requestHeaders.get("filter");
			if ((filterStrL != null) && (filterStrL.size() > 0))
				filter = filterStrL.get(0);
		}
		if (filter != null) {
			// Each entry reads "positionInRow~§~columnName~§~value". Entries with another part
			// count, or naming an unknown column, are skipped. If every entry is skipped, the
			// query returns every row of the matrix that has variables.
			String[] split = filter.trim().split("~%~");
			Map<String, String> colToTableMap = buildColToTableMap(matrixId);
			Map<String, String> colToTypeMap = buildColToTypeMap(matrixId);
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT distinct(lmv.ROW_ID) "
					+ "FROM LOOM_MATRIX_VARIABLE lmv "
					+ "LEFT JOIN LOOM_MATRIX_ROW lmr ON lmv.ROW_ID = lmr.id ");
			StringBuilder sbJoin = new StringBuilder();
			StringBuilder sbWhere = new StringBuilder();
			sbWhere.append(" WHERE (lmr.matrix_id = :mId) ");
			Map<String, Object> filterParams = new HashMap<String, Object>();
			// Numbers the accepted conditions, giving each one a unique table alias and parameter
			// name.
			int joined = 0;
			for (String fil : split) {
				String[] parts = fil.trim().split("~§~");
				if (parts.length == 3) {
					int pos = Integer.parseInt(parts[0]);
					String colName = parts[1];
					String filterValue = parts[2];
					String tbl = colToTableMap.get(colName);
					String type = colToTypeMap.get(colName);
					if ((tbl != null) && (type != null)) {
						String alias = " lmvx" + joined;
						String param = "fv" + joined;
						// The first condition joins a value table directly to the base variable.
						// Each later one adds another variable alias of the same row, so all
						// conditions must hold within one row. Example:
						// "0~§~Name~§~ab~%~2~§~Qty~§~5" requires the cell at 0 to be like %ab% and
						// the cell at 2 to equal 5.
						if (joined > 0) {
							String varAlias = " lmv" + joined;
							sbJoin.append(" LEFT JOIN LOOM_MATRIX_VARIABLE "
									+ varAlias + " ON " + varAlias
									+ ".ROW_ID = lmv.ROW_ID ");
							sbJoin.append(" LEFT JOIN " + tbl + alias + " ON "
									+ varAlias + ".VAR_ID = " + alias + ".id ");
						} else {
							sbJoin.append(" LEFT JOIN " + tbl + alias
									+ " ON lmv.VAR_ID = " + alias + ".id ");
						}
						sbWhere.append("AND (" + alias + ".positionInRow = "
								+ pos + ") ");
						sbWhere.append("AND (" + alias + ".type = '" + type
								+ "') ");
						// String types match a substring through LIKE with % around the value.
						// Number and boolean types compare for equality with a BigDecimal or
						// Boolean, and BigDecimal throws NumberFormatException on non-numeric
						// text. Any other type gets only the position and type conditions.
						if (type.equalsIgnoreCase(MatrixColumnType.STRING
								.toString())
								|| type.equalsIgnoreCase(MatrixColumnType.RESULT_STRING
										.toString())) {
							sbWhere.append("AND (" + alias + ".value like :"
									+ param + ") ");
							filterParams.put(param, "%" + filterValue + "%");
						} else if (type.equalsIgnoreCase(MatrixColumnType.LONG
								.toString())
								|| type.equalsIgnoreCase(MatrixColumnType.RESULT_LONG
										.toString())
								|| type.equalsIgnoreCase(MatrixColumnType.FLOAT
										.toString())
								|| type.equalsIgnoreCase(MatrixColumnType.RESULT_FLOAT
										.toString())
								|| type.equalsIgnoreCase(MatrixColumnType.BOOLEAN
										.toString())
								|| type.equalsIgnoreCase(MatrixColumnType.RESULT_BOOLEAN
										.toString())) {
							sbWhere.append("AND (" + alias + ".value = :"
									+ param + ") ");
							boolean isBoolean = type.equalsIgnoreCase(MatrixColumnType.BOOLEAN.toString())
									|| type.equalsIgnoreCase(MatrixColumnType.RESULT_BOOLEAN.toString());
							filterParams.put(param, isBoolean ? Boolean.valueOf(filterValue)
									: new BigDecimal(filterValue));
						}
						joined++;
					}
				}
			}
			sb.append(sbJoin).append(sbWhere);
			String qstr = sb.toString();
			Query q = entityManager.createNativeQuery(qstr);
			for (Map.Entry<String, Object> filterParam : filterParams.entrySet()) {
				q.setParameter(filterParam.getKey(), filterParam.getValue());
			}
			List<?> ids = q.setParameter("mId", matrixId).getResultList();
			if (ids.size() > 0) {
				List<Long> list = new ArrayList<Long>();
				// Only BigInteger and BigDecimal results are converted; results of any other class
				// are not added. An empty result skips the JPQL query, so an empty IN list is
				// never sent.
				for (Object one : ids) {
					if (one.getClass().isAssignableFrom(BigInteger.class)) {
						list.add(((BigInteger) one).longValue());
					} else if (one.getClass()
							.isAssignableFrom(BigDecimal.class)) {
						list.add(((BigDecimal) one).longValue());
					}
				}
				String sqRows = "select r from MatrixRow r where r.id in (:lst)";
				List<MatrixRow> rows = entityManager.createQuery(sqRows)
						.setParameter("lst", list).getResultList();
				res.addAll(rows);
			}
		} else {
			Matrix matrix = matrixDao.get(Matrix.class, matrixId);
			res.addAll(matrix.getRows());
		}
		for (MatrixRow one : res) {
			HibernateHelper.initProxy(one.getClient());
		}
		return res;
	}

	@Override
	public long findMaxMatchRatingRowId(String mName, String colValues,
			String colResults) {
		MatrixRow row = findMaxMatchRatingRow(mName, colValues, colResults,
				null, false);
		// Returns -1 when no row scores above -1 or the matrix is not found.
		if (row != null)
			return row.getId();
		return -1;
	}

	// With a jBPM ExecutionContext, process variables are substituted into the names and mappings
	// first. The value mapping becomes a column-to-value map, every row is scored, and the highest
	// score wins. An unknown matrix leaves the hit map empty, so the result is null, or a
	// GenericException when exceptionOnNoMatch is set.
	@Override
	@WebMethod(exclude = true)
	public MatrixRow findMaxMatchRatingRow(String mName, String colValues,
			String colResults, ExecutionContext executionContext,
			boolean exceptionOnNoMatch) {
		String matrixName = mName;
		String columnValueMapping = colValues;
		String columnResultMapping = colResults;
		// resolve variables if context present
		if (executionContext != null) {
			ContextInstance ci = executionContext.getContextInstance();
			Map<String, String> vm = VariablesHelper
					.fillVariablesMap(executionContext.getProcessInstance());
			matrixName = VariablesHelper.replaceVariablesFromProperties(
					matrixName, ci, vm);
			columnValueMapping = VariablesHelper
					.replaceVariablesFromProperties(columnValueMapping, ci, vm);
			columnResultMapping = VariablesHelper
					.replaceVariablesFromProperties(columnResultMapping, ci, vm);
		}
		Map<Integer, Integer> hitMap = new HashMap<Integer, Integer>();
		Matrix matrix = getOneByName(matrixName);
		Map<String, String> columnValueMap = buildKeyValueMap(columnValueMapping);
		if (matrix != null)
			fillHitMap(matrix, columnValueMap, hitMap);
		// find row with highest hit value
		int rowIndex = findMaxRow(hitMap);
		if (rowIndex > -1) {
			return matrix.getRows().get(rowIndex);
		} else {
			if (exceptionOnNoMatch) {
				// The map's toString is reshaped for the message, so {A=1, B=x} becomes {A:1;
				// B:x}.
				throw new GenericException("msgNoMatchInMatrix",
						"matrixName=" + matrixName,
						"values="
								+ columnValueMap.toString().replaceAll("=", ":")
										.replaceAll(",", ";"));
			}
			return null;
		}
	}

	// Picks the key with the strictly greatest value above -1, so rows scored -1 are never chosen.
	// Ties go to whichever key the HashMap iterates first. An empty map gives -1.
	private int findMaxRow(Map<Integer, Integer> hitMap) {
		int row = -1;
		int max = -1;
		for (Iterator<Integer> keyIt = hitMap.keySet().iterator(); keyIt.hasNext();) {
			int key = keyIt.next().intValue();
			int curr = hitMap.get(Integer.valueOf(key)).intValue();
			if (curr > max) {
				max = curr;
				row = key;
			}
		}

		return row;
	}

	@Override
	@WebMethod(exclude = true)
	public Map<String, String> buildKeyValueMap(String keyValueMapping) {
		Map<String, String> kvm = new HashMap<String, String>();
		List<String> keyValueStrs = strToStringArray(keyValueMapping, "~%~");
		for (String str : keyValueStrs) {
			List<String> kvs = strToStringArray(str, "~§~");
			if (kvs.get(0) != null) {
				kvm.put(kvs.get(0), kvs.size() > 1 ? kvs.get(1) : null);
			}
		}
		return kvm;
	}

	// Each row starts at -1, and the scores of the columns named in the map are added to it.
	// Example: scores 3 and 1 give -1+3+1 = 3. A column without wildcards that scores -1 resets
	// the row to -1 and stops. Cells are taken by column index, so each row's variable list must
	// follow column order, and any exception marks the row -1.
	private void fillHitMap(Matrix matrix,
			Map<String, String> columnValueMap, Map<Integer, Integer> hitMap) {
		for (int r = 0; r < matrix.getRows().size(); r++) {
			try {
				hitMap.put(Integer.valueOf(r), Integer.valueOf(-1));
				// check values
				for (int c = 0; c < matrix.getColumns().size(); c++) {
					MatrixColumn column = matrix.getColumns().get(c);
					if (columnValueMap.containsKey(column.getName())) {
						Object matrixCell = matrix.getRows().get(r)
								.getVariablesList().get(c);
						String targetValue = columnValueMap.get(column.getName());
						int hitScore = checkValue(column, matrixCell,
								targetValue);
						// the column does not allow wildcards and no hit > skip this entry
						if (!column.isWildcardEnabled() && (hitScore == -1)) {
							hitMap.put(Integer.valueOf(r), Integer.valueOf(-1));
							break;
						}
						hitMap.put(
								Integer.valueOf(r),
								Integer.valueOf(hitMap.get(Integer.valueOf(r))
										.intValue() + hitScore));
					}
				}
			} catch (Exception e) {
				hitMap.put(Integer.valueOf(r), Integer.valueOf(-1));
				logger.warn("Exceprion in Rules Matrix. The rule was skipped.");
				logger.warn(e);
			}
		}
	}

	// Both values null score 3. For STRING columns: a null cell scores 0 with wildcards and -1
	// without, and "*" with wildcards scores 1. Each ";" part of the cell is then compared: an
	// exact match scores 3, and with wildcards a part contained in the target scores 2. For
	// example, cell "a;b" with target "xa" scores 2, and with target "b" it scores 3. For other
	// types, a null BOOLEAN cell scores 1, and otherwise equal values score 1 and unequal ones 0.
	// A null cell with a non-null target throws at equals and scores 0 through the catch.
	private int checkValue(MatrixColumn column, Object matrixCell,
			String targetStringValue) {
		MatrixColumnType type = column.getType();
		Object matrixValue = getVariableValue(matrixCell);
		Object targetValue = parseValue(type, targetStringValue);
		try {
			if ((matrixValue == null) && (targetValue == null)){
				// exact hit
				return 3;
			}
			// String("*") is allowed
			if (type.equals(MatrixColumnType.STRING)) {
				if (matrixValue == null) {
					return column.isWildcardEnabled() ? 0 : -1;
				}
				//check wildcard
				String stringMatrixValue = (String) matrixValue;
				if (stringMatrixValue.equals("*") && column.isWildcardEnabled())
					return 1;
				String stringTargetValue = (String) targetValue;
				int tmpRate = -1;
				for (String matrixPart : stringMatrixValue.split(";")) {
					//exact
					if (matrixPart.equals(stringTargetValue))
						return 3;
					//partial
					if (column.isWildcardEnabled() && (stringTargetValue.indexOf(matrixPart) > -1))
						tmpRate = 2;
				}
				return tmpRate;
			} else {
				//handle total hit for non-string columns
				if (type.equals(MatrixColumnType.BOOLEAN) && (matrixValue == null)) {
					return 1;
				}
			}
			//exact hit for non-string columns
			return matrixValue.equals(targetValue) ? 1 : 0;
		} catch (Exception e) {
			logger.warn(e);
		}
		return 0;
	}

}
