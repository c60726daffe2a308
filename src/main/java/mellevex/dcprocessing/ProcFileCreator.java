package mellevex.dcprocessing;

import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Makes a processed file. Stand-in for the product's processing: a copy of the original from the
 * data repository.
 */
class ProcFileCreator {
	private final Herpa m_herpa;
	private final String m_study;
	private final String m_fname;

	ProcFileCreator( Herpa herpa, String study, String fname ) {
		m_herpa = herpa;
		m_study = study;
		m_fname = fname;
	}

	void create( File target ) throws IOException {
		Files.copy( new File( RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study), m_fname ).toPath(), target.toPath() );
	}
}
