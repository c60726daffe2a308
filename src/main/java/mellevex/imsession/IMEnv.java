package mellevex.imsession;

import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The configuration folder, its properties files and the database connection.
 */
public class IMEnv extends IMEnvBase {
	public static final String ENV_CONF = getEnv("ENV_CONF");
	private static Connection s_db;

	public static String getConfigProperty( String file, String name ) {
		return getConfigProperty( file, name, null );
	}

	/**
	 * @return the value of name in the properties file, def when the file or the key is missing
	 */
	public static String getConfigProperty( String file, String name, String def ) {
		Properties props = new Properties();
		try ( FileReader reader = new FileReader(file) ) {
			props.load( reader );
		} catch (IOException e) {
			return def;
		}
		return props.getProperty( name, def );
	}

	/**
	 * Opened on first use from DB_URL, DB_USER and DB_PASSWORD, and kept.
	 */
	public static synchronized Connection getDB() throws SQLException {
		if ( s_db == null ) s_db = DriverManager.getConnection( getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD") );
		return s_db;
	}
}
