// stand-in for the song host, which can't be reached from here: a small http server on this
// machine that the game reaches as its proxy (http.proxyHost and http.proxyPort). it answers
// GET http://<host>/<path>/NAME.mp3 with the file NAME.mp3 of the folder it is given, 404 else.
// run: java SongHost.java FOLDER; it prints the port it listens on

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class SongHost
{
  public static void main(String[] args) throws Exception
  {
    File folder = new File(args[0]);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> serve(exchange, folder));
    server.start();
    System.out.println(server.getAddress().getPort());
  }

  static void serve(HttpExchange exchange, File folder) throws java.io.IOException
  {
    String path = exchange.getRequestURI().getPath();
    File song = new File(folder, path.substring(path.lastIndexOf('/') + 1));
    if (!exchange.getRequestMethod().equals("GET") || !song.getName().endsWith(".mp3") || !song.isFile()) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    byte[] data = Files.readAllBytes(song.toPath());
    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
    exchange.sendResponseHeaders(200, data.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(data);
    }
  }
}
