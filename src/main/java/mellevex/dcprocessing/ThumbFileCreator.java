package mellevex.dcprocessing;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ImageProcessor;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;

/**
 * Makes the thumbnail of frame N of FNAME for the key "study/FNAME_N.128x128t.cw1". Stand-in for
 * the product's thumbnail codec: ImageJ reads the original, the frame is scaled to 128x128 and
 * converted to 8 bits, and it is written as PNG.
 */
class ThumbFileCreator {
	private static final String SUFFIX = ".128x128t.cw1";
	private final Herpa m_herpa;
	private final String m_key;

	ThumbFileCreator( Herpa herpa, String key ) {
		m_herpa = herpa;
		m_key = key;
	}

	void create( File target ) throws IOException {
		String name = m_key.substring( m_herpa.m_study.length()+1, m_key.length()-SUFFIX.length() );
		int sep = name.lastIndexOf('_');
		ImagePlus imp = IJ.openImage( RepositoryHandler.getLocation(RepositoryHandler.DATA, m_herpa.m_study)+"/"+name.substring(0, sep) );
		ImageProcessor ip = imp.getStack().getProcessor( Integer.parseInt(name.substring(sep+1)) ).resize( 128, 128 );
		ip.resetMinAndMax(); // each frame is scaled to 8 bits on its own range
		if ( !new FileSaver( new ImagePlus(name, ip.convertToByte(true)) ).saveAsPng( target.getPath() ) ) throw new IOException( "cannot write "+target );
	}
}
