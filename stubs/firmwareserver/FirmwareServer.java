/*
 * Stand-in for the firmware server that OTAUpdate asks, which can't be had here. It serves a folder
 * laid out as <folder>/<app id>/<version>.bin: GET /<app id> answers the newest version's image, the
 * version in the header Firmware-Version, or 404 when the app id has none.
 * Start: java -cp target/classes firmwareserver.FirmwareServer <folder> [port, default 8765]
 */
package firmwareserver;

import com.raldezo.currencyble.ble.OTAUpdate;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FirmwareServer {

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            File dir = new File(folder, exchange.getRequestURI().getPath());
            File[] images = dir.listFiles((d, name) -> name.endsWith(".bin"));
            String newest = null;
            for (File image : images == null ? new File[0] : images) {
                String version = image.getName().replaceFirst("\\.bin$", "");
                if (newest == null || OTAUpdate.compareVersions(version, newest) > 0) {
                    newest = version;
                }
            }
            if (newest == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(new File(dir, newest + ".bin").toPath());
                exchange.getResponseHeaders().set("Firmware-Version", newest);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
    }
}
