package com.solsarel.filter;

import org.hibernate.dialect.MySQL5InnoDBDialect;

/**
 * Extended MySQL Dialect to apply SQL COLLATE function.
 */
public class TimExtMySQL5InnoDBDialect extends MySQL5InnoDBDialect
{
    public TimExtMySQL5InnoDBDialect()
    {
        super();
        // Makes do_collate usable in HQL queries through CollationFunction.
        registerFunction("do_collate", new CollationFunction());
    }
}
