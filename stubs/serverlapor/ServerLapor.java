/*
 * STAND-IN, not part of the app: a small working replacement of the report server that
 * Antrean.kirimSatu posts to, used by the README's start and by the tests (point the "url_lapor"
 * setting at url()). It runs on the JDK's com.sun.net.httpserver on the loopback address and serves
 * POST /listener/lapor: 401 unless Authorization is "Bearer <token>"; 400 unless the body is JSON
 * with a non-empty notifId and a nominal above 0; else 200 with {"hasil":"lunas"} when nominal
 * equals an open invoice, which is then paid and matches no later report, or {"hasil":"ok"}. Any
 * other path or method gets 404. It prints each report and its answer.
 */
package serverlapor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class ServerLapor {

    private final HttpServer server;
    private final String token;
    private final List<Long> invoiceTerbuka = new ArrayList<>();
    /** Laporan yang diterima dengan jawaban 200, berurutan. */
    public final List<JSONObject> diterima = Collections.synchronizedList(new ArrayList<>());

    /** Port 0 memilih port bebas. */
    public ServerLapor(int port, String token, long... invoice) throws IOException {
        this.token = token;
        for (long nominal : invoice) invoiceTerbuka.add(nominal);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::layani);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/listener/lapor";
    }

    public void berhenti() {
        server.stop(0);
    }

    private synchronized void layani(HttpExchange x) throws IOException {
        String isi = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int kode;
        String jawab = "";
        if (!"POST".equals(x.getRequestMethod())
                || !"/listener/lapor".equals(x.getRequestURI().getPath())) {
            kode = 404;
        } else if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
            kode = 401;
        } else {
            JSONObject laporan;
            try {
                laporan = new JSONObject(isi);
            } catch (Exception e) {
                laporan = null;
            }
            if (laporan == null || laporan.optString("notifId").isEmpty()
                    || laporan.optLong("nominal") <= 0) {
                kode = 400;
            } else {
                kode = 200;
                boolean lunas = invoiceTerbuka.remove(Long.valueOf(laporan.optLong("nominal")));
                jawab = "{\"hasil\":\"" + (lunas ? "lunas" : "ok") + "\"}";
                diterima.add(laporan);
            }
        }
        System.out.println("[server lapor] " + x.getRequestMethod() + " " + x.getRequestURI()
                + " " + isi + " -> " + kode + " " + jawab);
        byte[] data = jawab.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(kode, data.length == 0 ? -1 : data.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(data);
        }
    }
}
