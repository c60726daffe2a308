package mellevex.dcprocessing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * A job of the queue: reads a file, made first by the creator when missing, and gives its object
 * record.
 */
class ProcFileReaderObj implements Callable<byte[]> {
	private final File m_file;
	private final char m_type;
	private final String m_key;
	private final ProcFileCreator m_creator;

	/**
	 * @param creator null when the file is only read
	 */
	ProcFileReaderObj( Herpa herpa, File file, char type, String key, ProcFileCreator creator ) {
		m_file = file;
		m_type = type;
		m_key = key;
		m_creator = creator;
	}

	public byte[] call() throws IOException {
		if ( m_creator != null && !m_file.exists() ) m_creator.create( m_file );
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write( m_type );
		writeRecord( bos, m_key, m_file );
		return bos.toByteArray();
	}

	/**
	 * Writes the key length, the key, the data length and the file's data.
	 */
	static void writeRecord( ByteArrayOutputStream bos, String key, File file ) throws IOException {
		byte[] keyBytes = key.getBytes( StandardCharsets.UTF_8 );
		byte[] data = Files.readAllBytes( file.toPath() );
		bos.writeBytes( Herpa.intToLittleEndian(keyBytes.length) );
		bos.writeBytes( keyBytes );
		bos.writeBytes( Herpa.intToLittleEndian(data.length) );
		bos.writeBytes( data );
	}
}
