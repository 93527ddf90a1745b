package com.solsarel.util.dbutil.impl;

/**
 * common base class of the db util implementations
 */
public class DBBase {
}
