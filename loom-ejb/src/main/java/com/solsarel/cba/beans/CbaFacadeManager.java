/*
 * Declares the operations of a session-based remote data service. Login turns an options string
 * into a session id, Logout ends that session, and every other operation takes the session id as
 * its first argument. That covers counters, transactions, selects, value lists and reads, saves,
 * status changes, function calls, documents, data import and export, and access codes, and each
 * one may fail with CbaException.
 */
package com.solsarel.cba.beans;

import com.solsarel.cba.CbaException;

public interface CbaFacadeManager {

	/**
	 * Returns the session id that the other methods expect as their sid argument.
	 */
	String Login(String options) throws CbaException;

	void Logout(String sid) throws CbaException;

	int Counter(String sid, String counterName) throws CbaException;
	/**
	 * The returned transaction number is presumably the recidTransaction that TransactionEnd
	 * takes, given the matching names.
	 */
	int TransactionBegin(String sid) throws CbaException;
	void TransactionEnd(String sid, String recidTransaction) throws CbaException;
	int TransactionNumber(String sid) throws CbaException;
	String Select(String sid, String table, String statement, String access, String parameter, int start, int limit)
			throws CbaException;
	String ValueList(String sid, String table, String recid, String filter, String attribute, String flags)
			throws CbaException;
	String ValueGet(String sid, String table, String recid, String attr, String index, String max)
			throws CbaException;
	String Save(String sid, String table, String data, String recid) throws CbaException;
	void StatusSet(String sid, String table, int recid, String status, String content) throws CbaException;
	String ExecuteFunction(String sid, String scope, int recid, String function, String parameter, String filter)
			throws CbaException;
	String DocumentFile(String sid,	String order, int recid, String fileInfo, String flags) throws CbaException;
	void ImportData(String sid, String target, String selection, String parameters, String flags) throws CbaException;
	String ExportData(String sid, String table, String recid, String filter, String attrName, String attrValue)
			throws CbaException;
	String AccessCode(String sid) throws CbaException;
}
