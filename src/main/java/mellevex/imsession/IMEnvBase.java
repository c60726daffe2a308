package mellevex.imsession;

/**
 * The settings of the process, read from its environment.
 */
public class IMEnvBase {
	public static String getEnv( String name ) {
		return System.getenv( name );
	}
}
