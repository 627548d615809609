// Stand-in for the configuration server, which decides whether this trial build may run and
// can't be had here. Like a licence server's stand-in, it always refuses: GET /apps/<id> answers
// {"status":"upgrade"} (the trial is over) for every app, any other path 404.
// Run: java stubs/ConfigServer.java <port>
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class ConfigServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            boolean app = exchange.getRequestMethod().equals("GET")
                && exchange.getRequestURI().getPath().matches("/apps/[^/]+");
            byte[] body = (app ? "{\"status\":\"upgrade\"}" : "").getBytes();
            exchange.sendResponseHeaders(app ? 200 : 404, app ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
