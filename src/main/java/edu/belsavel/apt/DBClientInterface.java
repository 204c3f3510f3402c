package edu.belsavel.apt;

import java.sql.Connection;
import java.util.Properties;

/**
 * Operations for obtaining, closing and configuring a database connection.
 */
public interface DBClientInterface {
    public Connection getDBConnection();
    public void closeDBConnection();
    
    public Properties getProperties();
    
}
