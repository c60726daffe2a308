package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds the stream for one study. Thumbnails, if asked for, are written uncompressed first,
 * followed by the processed objects, optionally deflated after a "DEF" marker.
 */
public class Herpa {
	private static int DEBUGCNT = 0;
	private BufferedWriter m_debugWriter = null;
	private static final String HERPA_CONF = IMEnv.ENV_CONF+"/herpa.cfg";

	private final boolean DO_DEBUG = "true".equals( IMEnv.getConfigProperty(HERPA_CONF, "doDebug", "false")); 

	final int THREAD_LIMIT = getIntFromCfg( "thread_limit", 4 );
	private final int m_outputBufferSize = getIntFromCfg( "buffer_size", 0x10000 );


	// These are for use by the Processing Queue:
	private int FRTCNT = 0;
	private int FROCNT = 0;

	final String m_study;
	private String m_procDir;

	Collection<String> m_objects; // list of objects to be included, null for all
	
	
	boolean m_addThumbnails;
	boolean m_includePbR;
	boolean m_includeMammoSR;
	boolean m_separateAttachments;
	boolean m_includeRegistrationClasses;
	
	File m_blPbrFile;
	File m_blCoercionFile;
	File m_blTempDir;


	
	/**
	 * A trailing "k" multiplies by 1024 and "M" by 1024*1024, so "64k" gives 65536. The suffixes
	 * are case sensitive, and any value that fails to parse leaves the default in place.
	 */
	private int getIntFromCfg( String name, int defaultVal ) {
		int val = defaultVal;

		String sAux = IMEnv.getConfigProperty(HERPA_CONF, name );
		if ( sAux != null ) {
			try {
				int mult = 1;
				if ( sAux.endsWith("k") ) {
					mult = 1024;
					sAux = sAux.substring(0, sAux.length()-1 );
				} else if ( sAux.endsWith("M") ) {
					mult = 1024*1024;
					sAux = sAux.substring(0, sAux.length()-1 );
				}
				val = mult*Integer.parseInt( sAux );
			} catch (Throwable e) {
				Helper.defaultCatch(e);
			}
		}

		return val;
	}

	
	
	/**
	 * @return The time represented by the parameter as a string like so: hh:mm:ss.hhh
	 */
	private static String longToTime( long l ) {
		String result;
		try {
			Date date = new Date( l );
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime( date );
			StringBuffer sb = new StringBuffer();
			sb.append( Helper.getIntWithZeros(gc.get( Calendar.HOUR_OF_DAY), 2) ).append(":");
			sb.append( Helper.getIntWithZeros(gc.get( Calendar.MINUTE ),      2) ).append(":");
			sb.append( Helper.getIntWithZeros(gc.get( Calendar.SECOND ),      2) ).append(".");
			sb.append( Helper.getIntWithZeros(gc.get( Calendar.MILLISECOND ), 3) );
			result = sb.toString();	
		} catch (Throwable e) {
			result = "";
		}
		return result;
	}


	/**
	 * Print a debug message if enabled.
	 * @param msg1 optional prefix, may be null
	 * @param msg2 the message
	 */
	synchronized void doDebug( String msg1, String msg2 ) {
		if ( !DO_DEBUG ) return;
		try {
			m_debugWriter.write( "\n"+ longToTime(System.currentTimeMillis()) + " : " + (msg1 == null ? "" : (msg1 + " : ")) + msg2 );
		} catch (IOException e) {
			Helper.defaultCatch(e);
		}
	}



	/**
	 * Created lazily on first use and kept for the rest of this instance.
	 */
	private String getProcDir() {
		if ( m_procDir == null ) {
			m_procDir = RepositoryHandler.createDirectory( RepositoryHandler.PROCESSED, m_study, false );
		}
		return m_procDir;
	}

	
	/**
	 * Calculate whether the file is included in the list of objects to be processed
	 * @param fname
	 * @return true if the file indicated is within the set of objects to be included
	 */
	boolean isFileIncluded( String fname ) {
		// The match is exact and case sensitive, as it relies on Collection.contains.
		return m_objects == null || m_objects.contains(fname);
	}
	
	

    /**
	 * Utility method to translate any long value into a byte[] used by the transmission protocol in
	 * little endian order.
	 *
	 * @param x
	 * @param nBytes
	 * @return
	 */
    static byte[] numberToLittleEndian( long x, int nBytes ) {
        // The lowest byte comes first and any bytes above nBytes are dropped. For example,
        // 0x01020304 with 4 bytes gives 04 03 02 01.
        byte[] bytes = new byte[nBytes];
        for( int bsi=0; bsi<nBytes ; bsi++ ) {
            bytes[bsi] = (byte) (x & 255);
            x>>= 8;
        }
        return bytes;
    }

    /**
     * Utility method to translate any short value into a byte[] used by the transmission protocol in
     * little endian order.
     *
     * @param x
     * @return
     */
    static byte[] shortToLittleEndian( short x ) {
        return numberToLittleEndian( x, 2 );
    }


    /**
     * Utility method to translate any int value into a byte[] used by the transmission protocol in
     * little endian order.
     *
     * @param x
     * @return
     */
    static byte[] intToLittleEndian( int x ) {
        return numberToLittleEndian( x, 4 );
    }

    /**
     * This constructor allows you to generate a Herpa stream which only contains information for the objects
     * included in the objects parameter.
     * 
     * @param studyiuid 
     * @param objects Pass null to indicate that all objects should be included.  This is case sensitive!
     * @param addThumbnails whether the thumbnails are written ahead of the processed files
     */
    public Herpa( String studyiuid, Collection<String> objects, boolean addThumbnails ) {
		m_study = studyiuid;
		m_objects = objects;
		m_addThumbnails = addThumbnails;

		m_includePbR = true;
		m_includeMammoSR = true;
		m_separateAttachments = true;
		m_includeRegistrationClasses = true;
		
		m_blPbrFile = null;
		m_blCoercionFile = null;
		m_blTempDir = null;
	}

	public Herpa( String studyiuid, boolean addThumbnails ) {
		this(studyiuid, null, addThumbnails);
	}

	public void applyChangesFrom( File pbrFile, File coercionFile ) {
		m_blPbrFile = pbrFile;
		m_blCoercionFile = coercionFile;
		if ( m_blPbrFile != null || m_blCoercionFile != null ) { 
			// The time and the counter in the name keep the directories of separate calls apart.
			// The directory is only made when at least one file is given.
			m_blTempDir = new File( IMEnv.getEnv("TMP")+"/blueline."+System.currentTimeMillis()+"."+Helper.getCounter() );
			m_blTempDir.mkdir();
		}
	}
	
	public void cleanupTempDir() {
		if ( m_blTempDir != null && m_blTempDir.exists() ) Helper.removeDirectoryRecursively( m_blTempDir.getAbsolutePath() );
	}
	
	public void setViewerVersion( String v ) {
		if ( v != null ) {
			// The dotted fields are compared as numbers, one by one, and the bound itself is excluded.
			int[] fields = versionFields(v);
			m_includePbR = Arrays.compare( fields, versionFields("05.00.01.05") ) > 0;
			m_includeMammoSR = m_includePbR;
			m_separateAttachments = Arrays.compare( fields, versionFields("07.00.00.00") ) > 0;
			m_includeRegistrationClasses = Arrays.compare( fields, versionFields("07.02.101.00") ) > 0;
		} else {
			m_includePbR = false;
			m_includeMammoSR = false;
			m_separateAttachments = false;
			m_includeRegistrationClasses = false;
		}
	}
	
	/**
	 * @return the dotted fields of a version as numbers, "07.02.101.00" gives 7, 2, 101, 0
	 */
	private static int[] versionFields( String v ) {
		return Arrays.stream( v.split("\\.") ).mapToInt( Integer::parseInt ).toArray();
	}
	
	/**
	 * Runs a query whose only parameter is the study instance uid.
	 */
	private ResultSet queryForStudy( String sql ) throws SQLException {
		// The study uid is bound as the only parameter. The result set can be rewound, and closing
		// it, as callers do, closes the statement too.
		PreparedStatement ps = IMEnv.getDB().prepareStatement( sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
		ps.setString( 1, m_study );
		ps.closeOnCompletion();
		return ps.executeQuery();
	}
	
	
	public void writeTo( OutputStream os, boolean includeDeflate ) throws IOException, SQLException {
		if ( DO_DEBUG ) m_debugWriter = new BufferedWriter( new FileWriter("/tmp/HerpaDebug"+(DEBUGCNT++)+".log") );
		
		Deflater deflater = null; // ended at the end, as the stream does not end a deflater it was given
		try {
			BufferedOutputStream bos = new BufferedOutputStream( os, m_outputBufferSize );
			StringBuilder sb = new StringBuilder(256);
			sb.append( "SELECT FNAME, NOOFFRAMES FROM ").append( IMEnvBase.getEnv("OBJECTTBL") ).append(" WHERE STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0" );

			if ( m_addThumbnails ) {
				try {
					ResultSet rs = queryForStudy( sb.toString() );

					// The first pass only sums the frames, so the total can go ahead of the
					// thumbnails. Both passes must use the same filter or the count will not
					// match.
					bos.write('T');
					int totalFrames = 0;
					while ( rs.next() ) {
						if ( !isFileIncluded(rs.getString("FNAME")) ) continue;
						totalFrames += rs.getInt("NOOFFRAMES");
					}
					rs.beforeFirst();

					// total number of frames
					bos.write( shortToLittleEndian( (short) totalFrames ) );
					QueueManager pq = new QueueManager( this, bos, null );

					String procDir = getProcDir();
					while ( rs.next() ) {
						final String fname = rs.getString( "FNAME" );
						if ( !isFileIncluded(fname) ) continue;

						int frames = rs.getInt( "NOOFFRAMES" );
						for ( int fi=1; fi<=frames; fi++ ) {
							// Frames are numbered from 1. Frame 2 of "X" becomes
							// "X_2.128x128t.cw1".
							String tnName = fname+"_"+fi+".128x128t.cw1";
							String key = m_study+"/"+tnName;
							pq.addJob( new ThumbnailReaderObj(this, new File( procDir+"/"+tnName ), key, new ThumbFileCreator(this, key) ) );
						}
					}
					rs.close();

					// All queued thumbnails must be written before the zero end indicator.
					pq.finish();
					
					// total end indicator
					bos.write( intToLittleEndian( 0 ) );
				} catch ( Throwable e ) {
					Helper.defaultCatch(e);
					throw new RuntimeException(e);
				}
			}
			
			// Everything written through this stream comes after the "DEF" marker and is
			// compressed with a 1 MiB buffer.
			DeflaterOutputStream os1; // not used if includeDeflate is set to false
			if ( includeDeflate ) {
				bos.write("DEF".getBytes());
				deflater = new Deflater();
				os1 = new DeflaterOutputStream(bos, deflater, 0x100000);
			} else os1 = null;

			QueueManager pq = new QueueManager( this, os1==null?bos:os1, null );
			
			// first PbReport
			if ( m_includePbR ) {
			    ResultSet rs1 = queryForStudy( "SELECT FNAME FROM Dcobject WHERE STYIUID=? AND SOPCLUID='"+IMEnvBase.getEnv("PBREPORT_SOPCLASS")+"'" );
			    if ( rs1.next() ) {
					String fname = rs1.getString( "FNAME" );
					String key = m_study+"/"+fname;
					String path = RepositoryHandler.getLocation( RepositoryHandler.DATA, m_study )+"/"+fname;
					pq.addJob( new ProcFileReaderObj( this, m_blPbrFile != null ? m_blPbrFile : new File( path ), 'R', key, null ) );
				}
			    rs1.close();
			}
			
			// then the rest - include attachments?
			if ( m_separateAttachments ) {
				// This changes the builder that the thumbnail query has already used. It must stay
				// after that query so that attachments still get thumbnails.
				sb.append( " AND NOT ").append(IMTypeATNM.isAttachmentClause());
			}
			
			ResultSet rs = queryForStudy( sb.toString() );
			writeProcessedFilesFromResult( pq, 'F', rs );
			rs.close();

			// MAMMOSR if configured and viewer can handle them!
			if ( m_includeMammoSR ) {
				String q2 = "SELECT FNAME from Dcobject where ( SOPCLUID='1.2.840.10008.5.1.4.1.1.11.1' OR SOPCLUID='1.2.840.10008.5.1.4.1.1.88.50' ) AND STYIUID=?";
				
				ResultSet rs2 = queryForStudy(q2);
				writeProcessedFilesFromResult( pq, 'P', rs2 );
				rs2.close();
			}
			
			
			if ( m_separateAttachments ) {
				// Secondary attachments
				String q2 = "SELECT FNAME from " + IMEnvBase.getEnv("OBJECTTBL") + " where  STYIUID=? AND " + IMTypeATNM.isSCAttachmentClause(); // attachments
				ResultSet rs2 = queryForStudy(q2);
				writeProcessedFilesFromResult( pq, 'a', rs2 );
				rs2.close();
				
				// PDF attachments
				q2 = "SELECT FNAME from " + IMEnvBase.getEnv("OBJECTTBL") + " where  STYIUID=? AND " + IMTypeATNM.isPDFAttachmentClause(); // attachments
				rs2 = queryForStudy(q2);
				writeProcessedFilesFromResult( pq, 'p', rs2 );
				rs2.close();
			}
			
			if ( m_includeRegistrationClasses ) {
				String q2 = "SELECT FNAME from " + IMEnvBase.getEnv("OBJECTTBL") + " where  STYIUID=? AND SOPCLUID IN ( '1.2.840.10008.5.1.4.1.1.66.1', '1.2.840.10008.5.1.4.1.1.66.2', '1.2.840.10008.5.1.4.1.1.66.3' )";
				ResultSet rs2 = queryForStudy(q2);
				writeProcessedFilesFromResult( pq, 'B', rs2 );
				rs2.close();
			}
			

			// The queue must drain before the deflater finishes. Otherwise queued output would
			// land after the compressed trailer.
			pq.finish();

			if ( os1!= null ) {
				// finish writes the deflate trailer without closing the caller's stream.
				os1.finish();
				os1.flush();
			}
			bos.flush();
			os.flush();
		}
		finally {
			if ( deflater != null ) deflater.end();
			if ( DO_DEBUG ) m_debugWriter.close();
		}
	}
	
	
	/**
	 * Files are read from the processed directory, or made afresh in the temporary one when changes
	 * apply. Each one is keyed as study/fname and tagged with the given code.
	 */
	private void writeProcessedFilesFromResult(QueueManager pq, char defaultFrt,ResultSet rs) throws SQLException, IOException {
		String procDir = getProcDir();
		while ( rs.next() ) {
			final String fname = rs.getString( "FNAME" );
			if ( !isFileIncluded(fname) ) continue;
			
			final String key = m_study+"/"+fname;
			String path = (m_blTempDir != null ? m_blTempDir.getPath() : procDir)+"/"+fname;
			pq.addJob( new ProcFileReaderObj( this, new File( path ), defaultFrt, key, new ProcFileCreator(this, m_study, fname) ) );
		}
	}
	

} // end  Herpa
