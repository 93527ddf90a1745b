/*
 * Lists the value kinds a matrix column can hold. Each constant pairs the MatrixVariable subclass
 * that stores the cell (dtoClass) with the type that cell wraps (extClass), and flags whether the
 * column is a result. Every base kind has a RESULT_ twin with the same two classes that differs
 * only in the flag. A constant can be found from a reflected field's type or from a lenient
 * string, and it maps to the table of its variable subclass.
 */
package com.solsarel.rulesmatrix.entities;

import com.solsarel.identity.entities.Identity;

import java.lang.reflect.Field;

public enum MatrixColumnType {

	STRING(MatrixVariableString.class, String.class, false),
	RESULT_STRING(MatrixVariableString.class, String.class, true),
	LONG(MatrixVariableLong.class, Long.class, false),
	RESULT_LONG(MatrixVariableLong.class, Long.class, true),
	FLOAT(MatrixVariableFloat.class, Float.class, false),
	RESULT_FLOAT(MatrixVariableFloat.class, Float.class, true),
	BOOLEAN(MatrixVariableBoolean.class, Boolean.class, false),
	RESULT_BOOLEAN(MatrixVariableBoolean.class, Boolean.class, true),
	IDENTITY(MatrixVariableIdentity.class, Identity.class, false),
	RESULT_IDENTITY(MatrixVariableIdentity.class, Identity.class, true),
	/**
	 * GROUP and IDENTITY share Identity.class as extClass, so extClass alone cannot tell these two
	 * kinds apart.
	 */
	GROUP(MatrixVariableGroup.class, Identity.class, false),
	RESULT_GROUP(MatrixVariableGroup.class, Identity.class, true);

	private Class<?> dtoClass;

	private Class<?> extClass;

	private boolean isResult = false;

	private MatrixColumnType(Class<?> dtoClass, Class<?> extClass,
			boolean isResult) {
		this.dtoClass = dtoClass;
		this.extClass = extClass;
		this.isResult = isResult;
	}

	public Class<?> getDtoClass() {
		return dtoClass;
	}

	/**
	 * Enum constants are single instances, so this setter and setExtClass change the classes seen
	 * by every caller in the JVM.
	 */
	public void setDtoClass(Class<?> dtoClass) {
		this.dtoClass = dtoClass;
	}

	public Class<?> getExtClass() {
		return extClass;
	}

	public void setExtClass(Class<?> extClass) {
		this.extClass = extClass;
	}

	public boolean isResult() {
		return isResult;
	}

	/**
	 * Upper-cases the field type's simple name and resolves it with the built-in valueOf, so a
	 * Long field gives LONG and a Group field gives GROUP. A type with no matching constant, such
	 * as int ("INT"), throws IllegalArgumentException, and RESULT_ kinds are never returned.
	 */
	public static MatrixColumnType valueOf(Field field) {
		Class<?> type = field.getType();
		String simpleName = type.getSimpleName();
		return valueOf(simpleName.toUpperCase());
	}

	/**
	 * Matching ignores case. Any text that matches no name, including "string", falls back to
	 * STRING, and null throws NullPointerException at the first comparison. The separate ifs below
	 * cannot override each other, because a string equals at most one name.
	 */
	public static MatrixColumnType fromString(String str) {
		MatrixColumnType res = STRING;
		if (str.equalsIgnoreCase("RESULT_STRING")) {
			res = RESULT_STRING;
		} else if (str.equalsIgnoreCase("LONG")) {
			res = LONG;
		} else if (str.equalsIgnoreCase("RESULT_LONG")) {
			res = RESULT_LONG;
		} else if (str.equalsIgnoreCase("FLOAT")) {
			res = FLOAT;
		} else if (str.equalsIgnoreCase("RESULT_FLOAT")) {
			res = RESULT_FLOAT;
		}

		if (str.equalsIgnoreCase("BOOLEAN")) {
			res = BOOLEAN;
		}
		if (str.equalsIgnoreCase("RESULT_BOOLEAN")) {
			res = RESULT_BOOLEAN;
		}
		if (str.equalsIgnoreCase("IDENTITY")) {
			res = IDENTITY;
		}
		if (str.equalsIgnoreCase("RESULT_IDENTITY")) {
			res = RESULT_IDENTITY;
		}
		if (str.equalsIgnoreCase("GROUP")) {
			res = GROUP;
		}
		if (str.equalsIgnoreCase("RESULT_GROUP")) {
			res = RESULT_GROUP;
		}

		return res;
	}

	/**
	 * Every constant has a case, so null is returned only for a constant added without one. A
	 * RESULT_ twin shares its base kind's table, for example RESULT_LONG gives
	 * loom_matrix_variable_long.
	 */
	public String tableName() {
		String res = null;
		switch (this) {
		case STRING:
		case RESULT_STRING:
			res = "loom_matrix_variable_string";
			break;
		case BOOLEAN:
		case RESULT_BOOLEAN:
			res = "loom_matrix_variable_boolean";
			break;
		case FLOAT:
		case RESULT_FLOAT:
			res = "loom_matrix_variable_float";
			break;
		case LONG:
		case RESULT_LONG:
			res = "loom_matrix_variable_long";
			break;
		case GROUP:
		case RESULT_GROUP:
			res = "loom_matrix_variable_group";
			break;
		case IDENTITY:
		case RESULT_IDENTITY:
			res = "loom_matrix_variable_identity";
			break;
		}
		return res;
	}

}
