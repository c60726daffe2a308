package mellevex.dcprocessing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * A job of the queue: reads a thumbnail, made first by the creator when missing, and gives its
 * thumbnail record.
 */
class ThumbnailReaderObj implements Callable<byte[]> {
	private final File m_file;
	private final String m_key;
	private final ThumbFileCreator m_creator;

	ThumbnailReaderObj( Herpa herpa, File file, String key, ThumbFileCreator creator ) {
		m_file = file;
		m_key = key;
		m_creator = creator;
	}

	public byte[] call() throws IOException {
		if ( m_creator != null && !m_file.exists() ) m_creator.create( m_file );
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ProcFileReaderObj.writeRecord( bos, m_key, m_file );
		return bos.toByteArray();
	}
}
