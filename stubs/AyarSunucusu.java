// Stand-in for the settings server: on 127.0.0.1 it answers GET /forum/adres with
// {"url", "name", "theme"} from its arguments. java stubs/AyarSunucusu.java PORT URL NAME THEME
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class AyarSunucusu {
  public static void main(String[] a) throws Exception {
    byte[] govde = String.format("{\"url\":\"%s\",\"name\":\"%s\",\"theme\":\"%s\"}", a[1], a[2], a[3]).getBytes("UTF-8");
    HttpServer sunucu = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
    sunucu.createContext("/forum/adres", t -> {
      t.sendResponseHeaders(200, govde.length);
      t.getResponseBody().write(govde);
      t.close();
    });
    sunucu.start();
  }
}
