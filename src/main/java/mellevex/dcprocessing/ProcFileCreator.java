package mellevex.dcprocessing;

import mellevex.util.RepositoryHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

/**
 * Makes a processed file. Stand-in for the product's processing: a copy of the original from the
 * data repository, with the herpa's coercion file applied. The coercion walks only the top-level
 * elements of explicit VR little endian objects after the 128 byte preamble and "DICM"; an element
 * of undefined length ends the walk, and the rest is copied as it is.
 */
class ProcFileCreator {
	private static final List<String> LONG_VRS = List.of( "OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV" );
	private final Herpa m_herpa;
	private final String m_study;
	private final String m_fname;

	ProcFileCreator( Herpa herpa, String study, String fname ) {
		m_herpa = herpa;
		m_study = study;
		m_fname = fname;
	}

	void create( File target ) throws IOException {
		Path original = Path.of( RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study), m_fname );
		if ( m_herpa.m_blCoercionFile == null ) {
			Files.copy( original, target.toPath() );
			return;
		}
		Properties coercion = new Properties();
		try ( FileReader reader = new FileReader(m_herpa.m_blCoercionFile) ) {
			coercion.load( reader );
		}
		ByteBuffer in = ByteBuffer.wrap( Files.readAllBytes(original) ).order( ByteOrder.LITTLE_ENDIAN );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write( in.array(), 0, 132 );
		in.position( 132 );
		while ( in.remaining() >= 8 ) {
			int start = in.position();
			String tag = String.format( "%04X%04X", in.getShort(start) & 0xFFFF, in.getShort(start+2) & 0xFFFF );
			String vr = new String( in.array(), start+4, 2 );
			boolean longForm = LONG_VRS.contains( vr );
			int head = longForm ? 12 : 8;
			long len = longForm ? in.getInt(start+8) & 0xFFFFFFFFL : in.getShort(start+6) & 0xFFFF;
			if ( len == 0xFFFFFFFFL ) break;
			String value = coercion.getProperty( tag, coercion.getProperty(tag.toLowerCase()) );
			if ( value == null ) {
				out.write( in.array(), start, head+(int) len );
			} else {
				byte[] bytes = value.getBytes();
				if ( bytes.length % 2 == 1 ) bytes = (value+(vr.equals("UI") ? "\0" : " ")).getBytes();
				out.write( in.array(), start, longForm ? 8 : 6 );
				out.writeBytes( longForm ? Herpa.intToLittleEndian(bytes.length) : Herpa.shortToLittleEndian((short) bytes.length) );
				out.writeBytes( bytes );
			}
			in.position( start+head+(int) len );
		}
		out.write( in.array(), in.position(), in.remaining() );
		Files.write( target.toPath(), out.toByteArray() );
	}
}
