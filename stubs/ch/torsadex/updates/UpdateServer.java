/*
 * Stand-in for the update server at https://updates.example/: serves the files of a folder by
 * path on 127.0.0.1:443 (the JVM's hosts file maps the name here), with the key the build made,
 * which the test JVM both serves with and trusts.
 */
package ch.torsadex.updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

final class UpdateServer implements AutoCloseable {
	private final HttpsServer server;

	UpdateServer(final File folder) throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", exchange -> {
			final File file = new File(folder, exchange.getRequestURI().getPath());

			if (file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());

				try (OutputStream body = exchange.getResponseBody()) {
					Files.copy(file.toPath(), body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}

			exchange.close();
		});
		server.start();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
