import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the carrier's billing gateway, on this machine (not the real service). Every GET is
 * answered with the hRet= and status= lines that PurchaseActivator reads. It answers unpaid (status
 * 115); only a test's own call to answer() makes it give another status, such as 1300 (paid).
 * Run: java stubs/BillingGateway.java [port]   (default 18080)
 */
public class BillingGateway implements HttpHandler {

    static volatile String status = "115";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new BillingGateway());
        server.start();
        return server;
    }

    /** For tests only: the status that the following answers carry. */
    public static void answer(String s) {
        status = s;
    }

    public void handle(HttpExchange ex) throws IOException {
        byte[] body = ("hRet=0\r\nstatus=" + status + "\r\n").getBytes("ISO-8859-1");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("billing stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : "18080"));
    }
}
