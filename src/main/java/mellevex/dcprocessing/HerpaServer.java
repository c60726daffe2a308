/*
 * Starts an HTTP server with a single "/herpa" context and streams one study per request. The
 * handler decodes the query into parameters and answers 400 when study is absent or empty.
 * Otherwise it builds a Herpa from objects, thumbnails, viewer, pbr and coercion, then writes the
 * stream. Status 200 is committed before any data is written, so a failure inside writeTo cannot
 * change it. The temporary folder is cleaned whether or not the stream succeeds.
 */
package mellevex.dcprocessing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The start of the service: HerpaServer PORT serves the stream of a study at
 * GET /herpa?study=UID[&deflate=true][&thumbnails=true][&objects=F1,F2][&viewer=VERSION][&pbr=PATH][&coercion=PATH].
 */
public class HerpaServer {
	public static void main( String[] args ) throws IOException {
		HttpServer server = HttpServer.create( new InetSocketAddress(Integer.parseInt(args[0])), 0 );
		server.createContext( "/herpa", HerpaServer::handle );
		server.start();
	}

	/**
	 * A stream that fails is not ended: the connection is dropped, so the client sees the error.
	 */
	static void handle( HttpExchange ex ) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		// Only values are URL-decoded, keys are kept raw, and a repeated key keeps its last value.
		if ( query != null ) for ( String pair : query.split("&") ) {
			// The limit of 2 keeps any further "=" inside the value; a pair with no "=" is stored
			// with an empty value.
			String[] kv = pair.split( "=", 2 );
			params.put( kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "" );
		}
		String study = params.get("study");
		if ( study == null || study.isEmpty() ) {
			byte[] msg = "study is missing\n".getBytes();
			ex.sendResponseHeaders( 400, msg.length );
			ex.getResponseBody().write( msg );
			ex.close();
			return;
		}
		String objects = params.get("objects");
		// An absent objects parameter gives null, and a present one becomes a list split on
		// commas. Thumbnails turn on only for the exact text "true".
		Herpa herpa = new Herpa( study, objects == null ? null : Arrays.asList(objects.split(",")), "true".equals(params.get("thumbnails")) );
		herpa.setViewerVersion( params.get("viewer") );
		String pbr = params.get("pbr"), coercion = params.get("coercion");
		herpa.applyChangesFrom( pbr == null ? null : new File(pbr), coercion == null ? null : new File(coercion) );
		// A length of 0 makes the body chunked, so the stream can be written without knowing its
		// size.
		ex.sendResponseHeaders( 200, 0 );
		try {
			herpa.writeTo( ex.getResponseBody(), "true".equals(params.get("deflate")) );
			ex.close();
		} catch (Exception e) {
			Helper.defaultCatch(e);
			throw new IOException(e);
		} finally {
			herpa.cleanupTempDir();
		}
	}
}
