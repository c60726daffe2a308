package mellevex.util;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class Helper {
	private static final AtomicInteger s_counter = new AtomicInteger();

	public static void defaultCatch( Throwable e ) {
		e.printStackTrace();
	}

	/**
	 * @return value with leading zeros to at least digits digits, 7 and 3 give "007"
	 */
	public static String getIntWithZeros( int value, int digits ) {
		return String.format( "%0"+digits+"d", value );
	}

	/**
	 * @return one more than the last call in this process
	 */
	public static int getCounter() {
		return s_counter.incrementAndGet();
	}

	public static void removeDirectoryRecursively( String path ) {
		File[] files = new File(path).listFiles();
		if ( files != null ) for ( File f : files ) removeDirectoryRecursively( f.getPath() );
		new File(path).delete();
	}
}
