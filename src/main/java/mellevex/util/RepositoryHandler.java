package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * The repositories are folders under $REPOSITORY, with one folder a study in each.
 */
public class RepositoryHandler {
	public static final String DATA = "data";
	public static final String PROCESSED = "processed";

	public static String getLocation( String repo, String study ) {
		return IMEnvBase.getEnv("REPOSITORY")+"/"+repo+"/"+study;
	}

	/**
	 * Makes the study's folder if missing, emptied first when clean.
	 * @return its path
	 */
	public static String createDirectory( String repo, String study, boolean clean ) {
		String path = getLocation( repo, study );
		if ( clean ) Helper.removeDirectoryRecursively( path );
		new File(path).mkdirs();
		return path;
	}
}
