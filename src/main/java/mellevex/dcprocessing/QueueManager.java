package mellevex.dcprocessing;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The processing queue of one section of the stream. The jobs run side by side, and their records
 * are written in the order the jobs were added.
 */
class QueueManager {
	private final Herpa m_herpa;
	private final OutputStream m_os;
	private final ExecutorService m_pool;
	private final List<Future<byte[]>> m_jobs = new ArrayList<>();

	/**
	 * @param pool runs the jobs; null for herpa.THREAD_LIMIT threads of its own that end when idle
	 */
	QueueManager( Herpa herpa, OutputStream os, ExecutorService pool ) {
		m_herpa = herpa;
		m_os = os;
		if ( pool == null ) {
			ThreadPoolExecutor tpe = new ThreadPoolExecutor( herpa.THREAD_LIMIT, herpa.THREAD_LIMIT, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>() );
			tpe.allowCoreThreadTimeOut( true );
			pool = tpe;
		}
		m_pool = pool;
	}

	/**
	 * @param job gives the record to write
	 */
	void addJob( Callable<byte[]> job ) {
		m_jobs.add( m_pool.submit(job) );
	}

	/**
	 * Writes every record. A job's failure cancels the jobs left and is thrown.
	 */
	void finish() throws IOException {
		try {
			for ( int i=0; i<m_jobs.size(); i++ ) {
				byte[] record = m_jobs.get(i).get();
				m_herpa.doDebug( "QueueManager", "record "+(i+1)+" of "+m_jobs.size()+": "+record.length+" bytes" );
				m_os.write( record );
			}
		} catch (InterruptedException | ExecutionException e) {
			for ( Future<byte[]> job : m_jobs ) job.cancel( true );
			throw new IOException( e.getCause() == null ? e : e.getCause() );
		}
	}
}
