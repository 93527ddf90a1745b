/*
 * Extends the Hibernate SQL Server 2012 dialect so that character JDBC types map to Unicode column
 * types (nchar, nvarchar). It also maps the N-types back to Hibernate types for native queries.
 */
package com.solsarel.util.hibernate;

import java.sql.Types;

import org.hibernate.dialect.SQLServer2012Dialect;
import org.hibernate.type.StandardBasicTypes;

public class SQLServer2012UnicodeDialect extends SQLServer2012Dialect {
        
    public SQLServer2012UnicodeDialect() {
    	// register types 
        registerColumnType( Types.CHAR, "nchar(1)" );
        registerColumnType( Types.LONGVARCHAR, "nvarchar(max)" );
        // Lengths up to 4000 become nvarchar(n), with $l replaced by the column length; longer
        // columns use the unbounded nvarchar(max) entry below. For example, 255 gives
        // nvarchar(255) and 5000 gives nvarchar(max).
        registerColumnType( Types.VARCHAR, 4000, "nvarchar($l)" );
        registerColumnType( Types.VARCHAR, "nvarchar(max)" );
        registerColumnType( Types.CLOB, "nvarchar(max)" );
        
        registerColumnType( Types.NCHAR, "nchar(1)" );
        registerColumnType( Types.LONGNVARCHAR, "nvarchar(max)" );
        registerColumnType( Types.NVARCHAR, 4000, "nvarchar($l)" );
        registerColumnType( Types.NVARCHAR, "nvarchar(max)" );
        registerColumnType( Types.NCLOB, "nvarchar(max)" );
               
        // register hibernate types for default use in scalar sqlquery type auto detection
        registerHibernateType( Types.NCHAR, StandardBasicTypes.CHARACTER.getName() );
        registerHibernateType( Types.LONGNVARCHAR, StandardBasicTypes.TEXT.getName() );
        registerHibernateType( Types.NVARCHAR, StandardBasicTypes.STRING.getName() );
        registerHibernateType( Types.NCLOB, StandardBasicTypes.CLOB.getName() );
            
    } 

}
