/*
 * Starts the server once on port 18461 and seeds the database rows and data files for studies 1.8
 * and 1.9. Before each test it empties the processed repository and removes herpa.cfg. Every test
 * reads the response with records, which parses each record as a type byte, then a key and data
 * that each carry a little-endian int length. The tests need REPOSITORY, ENV_CONF, TMP and the
 * database settings in the environment.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.imageio.ImageIO;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.*;
import java.util.zip.InflaterInputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

/**
 * Streams study 1.9, one object of each kind, through the server; its processed files are made on
 * demand. The PbReport of study 1.8 has no file.
 */
public class HerpaServerTest {
	static final String REPO = System.getenv("REPOSITORY"), ALL = "study=1.9&viewer=08.00.00.00";
	static final Path FIXTURE = Path.of( "src/test/resources/frames.dcm" );

	@BeforeClass
	public static void setUp() throws Exception {
		HerpaServer.main( new String[] { "18461" } );
		new File( REPO+"/data/1.9" ).mkdirs();
		new File( IMEnv.ENV_CONF ).mkdirs();
		PreparedStatement ps = IMEnv.getDB().prepareStatement( "REPLACE INTO Dcobject VALUES (?,?,?,?,?,?,?)" );
		for ( String row : new String[] { "1.8 pbr 1.2.3.4.5 0 0 0 0", "1.9 pbr 1.2.3.4.5 0 0 0 0", "1.9 img 1.2.840.10008.5.1.4.1.1.7 3 4 4 0",
				"1.9 ps 1.2.840.10008.5.1.4.1.1.11.1 0 0 0 0", "1.9 sc 1.2.840.10008.5.1.4.1.1.7 1 4 4 1",
				"1.9 doc 1.2.840.10008.5.1.4.1.1.104.1 0 0 0 2", "1.9 reg 1.2.840.10008.5.1.4.1.1.66.1 0 0 0 0" } ) {
			String[] col = row.split(" ");
			for ( int i=0; i<7; i++ ) ps.setString( i+1, col[i] );
			ps.execute();
			// The pbr of 1.9 holds the three bytes "pbr", and every other 1.9 object is a copy of
			// the fixture. Study 1.8 gets no file at all.
			if ( col[0].equals("1.9") ) Files.write( Path.of(REPO, "data/1.9", col[1]), col[1].equals("pbr") ? col[1].getBytes() : Files.readAllBytes(FIXTURE) );
		}
	}

	@Before
	public void emptyProcessed() {
		Helper.removeDirectoryRecursively( REPO+"/processed" );
		new File( IMEnv.ENV_CONF+"/herpa.cfg" ).delete();
	}

	static InputStream get( String query ) throws IOException {
		return new URL( "http://localhost:18461/herpa?"+query ).openStream();
	}

	static int readInt( InputStream in ) throws IOException {
		byte[] b = in.readNBytes(4);
		// The first byte is the lowest, so the bytes 04 00 00 00 give 4.
		return (b[0] & 255) | (b[1] & 255) << 8 | (b[2] & 255) << 16 | (b[3] & 255) << 24;
	}

	/**
	 * @return each object record to the end as its type and key, and its data
	 */
	static Map<String, String> records( InputStream in ) throws IOException {
		Map<String, String> map = new LinkedHashMap<>();
		// Reading stops when read returns -1 at the end of the stream. Each map key is the type
		// character before the record key, as in "R1.9/pbr".
		for ( int type; (type = in.read()) != -1; ) {
			// ISO_8859_1 maps each byte to one character, so data can be compared byte for byte
			// with the fixture.
			String key = new String( in.readNBytes(readInt(in)), ISO_8859_1 );
			map.put( (char) type+key, new String(in.readNBytes(readInt(in)), ISO_8859_1) );
		}
		return map;
	}

	static String preparedOnServer() throws Exception {
		try ( ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SHOW GLOBAL STATUS LIKE 'Prepared_stmt_count'") ) {
			rs.next();
			return rs.getString(2);
		}
	}

	@Test
	public void streamsEveryKindInOrderPlainAndDeflated() throws Exception {
		String prepared = preparedOnServer();
		Map<String, String> plain = records( get(ALL) );
		// An unchanged count of server-side prepared statements shows the stream closed every
		// statement it prepared.
		assertEquals( prepared, preparedOnServer() );
		assertEquals( List.of("R1.9/pbr", "F1.9/img", "P1.9/ps", "a1.9/sc", "p1.9/doc", "B1.9/reg"), new ArrayList<>(plain.keySet()) );
		assertEquals( "pbr", plain.get("R1.9/pbr") );
		assertEquals( new String(Files.readAllBytes(FIXTURE), ISO_8859_1), plain.get("F1.9/img") );
		assertTrue( new File(REPO+"/processed/1.9/img").exists() );

		InputStream in = get( ALL+"&deflate=true" );
		// A deflated stream begins with the plain bytes "DEF", and zlib data follows.
		assertEquals( "DEF", new String(in.readNBytes(3)) );
		assertEquals( plain, records(new InflaterInputStream(in)) );
	}

	@Test
	public void thumbnailsComeFirstMadeFromTheOriginals() throws Exception {
		InputStream in = get( ALL+"&thumbnails=true" );
		assertEquals( 'T', in.read() );
		// Two little-endian bytes give the count of thumbnails, which is 4, matching the four keys
		// checked below.
		assertEquals( 4, in.read() | in.read() << 8 );
		List<String> keys = new ArrayList<>();
		// A key length of zero ends the thumbnail list.
		for ( int len; (len = readInt(in)) != 0; ) {
			keys.add( new String(in.readNBytes(len)) );
			assertEquals( 128, ImageIO.read(new ByteArrayInputStream(in.readNBytes(readInt(in)))).getWidth() );
		}
		assertEquals( List.of("1.9/img_1.128x128t.cw1", "1.9/img_2.128x128t.cw1", "1.9/img_3.128x128t.cw1", "1.9/sc_1.128x128t.cw1"), keys );
		assertTrue( new File(REPO+"/processed/1.9/img_3.128x128t.cw1").exists() );
		// The six object records follow the thumbnails in the same response.
		assertEquals( 6, records(in).size() );
	}

	@Test
	public void objectsFilterTheStream() throws Exception {
		assertEquals( Set.of("R1.9/pbr", "F1.9/img", "B1.9/reg"), records(get(ALL+"&objects=img,reg")).keySet() );
	}

	@Test
	public void missingStudyIsRefused() throws Exception {
		assertEquals( 400, ((HttpURLConnection) new URL("http://localhost:18461/herpa?deflate=true").openConnection()).getResponseCode() );
	}

	@Test
	public void missingPbReportFailsTheStreamAndItsThreadsEnd() throws Exception {
		assertThrows( IOException.class, () -> get("study=1.8&viewer=08.00.00.00").readAllBytes() );
		// Waits at most 50 times 100 ms for the executor threads, whose default names start with
		// "pool-", to time out.
		for ( int i=0; i<50 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("pool-")); i++ ) Thread.sleep(100);
		assertFalse( Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("pool-")) );
	}

	@Test
	public void doDebugLogsTheQueue() throws Exception {
		Files.writeString( Path.of(IMEnv.ENV_CONF, "herpa.cfg"), "doDebug=true\n" );
		long start = System.currentTimeMillis();
		records( get(ALL) );
		// Only logs modified since a second before the request count, so older HerpaDebug files
		// are ignored.
		File[] logs = new File("/tmp").listFiles( f -> f.getName().startsWith("HerpaDebug") && f.lastModified() >= start-1000 );
		assertEquals( 1, logs.length );
		assertTrue( Files.readString(logs[0].toPath()).contains("QueueManager : record 6 of 6") );
	}

	@Test
	public void changesReplaceThePbrAndCoerceNewCopies() throws Exception {
		Path pbr = Files.writeString( Path.of(REPO, "new.pbr"), "new pbr" ), coercion = Files.writeString( Path.of(REPO, "coercion"), "00100010=DOE^JANET\n" );
		records( get(ALL) );
		Map<String, String> changed = records( get(ALL+"&pbr="+pbr+"&coercion="+coercion) );
		assertEquals( "new pbr", changed.get("R1.9/pbr") );
		// "DOE^JANET" has 9 bytes, an odd count, so a space pads it to 10. The length 10 appears
		// as the bytes "\n\0", and the next element follows unchanged.
		assertTrue( changed.get("F1.9/img").contains("PN\n\0DOE^JANET (\0\2\0US") );
		// The copy made by the first request keeps the original name, so the coerced copy does not
		// replace it.
		assertTrue( Files.readString(Path.of(REPO, "processed/1.9/img"), ISO_8859_1).contains("DOE^JOHN") );
		// No folder named "blueline." may be left in TMP once the stream ends.
		assertEquals( 0, new File(System.getenv("TMP")).list( (dir, name) -> name.startsWith("blueline.") ).length );
	}

	@Test
	public void viewerVersionsCompareFieldByFieldAsNumbers() throws Exception {
		assertEquals( Set.of("R1.9/pbr", "F1.9/img", "P1.9/ps", "a1.9/sc", "p1.9/doc"), records(get("study=1.9&viewer=07.02.99.00")).keySet() );
		// Version fields compare as numbers, so "002" counts as 2. This older viewer loses reg and
		// doc, and gets sc as an F record.
		assertEquals( Set.of("R1.9/pbr", "F1.9/img", "F1.9/sc", "P1.9/ps"), records(get("study=1.9&viewer=05.00.002.00")).keySet() );
	}
}
