/*
 * Stand-in for the registry website and the index update server, which these machines can't reach
 * (JDK only). It serves, computed from a data file on every request:
 *   /reestry/reestr-turoperatorov/?query=Q        the search listing of operators whose number contains Q
 *   /reestry/reestr-turoperatorov/show.php?id=ID  the operator's card
 *   /download/agent/touroperator-registry-index.txt  "NUMBER ID" lines sorted by number, gzip on request
 * Start: java stubs/RegistrySite.java PORT DATA_FILE
 * The data file: "id ID" starts an operator, each following "label<TAB>value" line is a card row,
 * in card order; blank lines and lines starting with # are skipped. The row whose label starts with
 * "Реестровый номер" holds the number, written on the card as it stands in the file.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RegistrySite implements HttpHandler {
    private static final String REGISTRY = "/reestry/reestr-turoperatorov/";
    private final Path data;

    public RegistrySite(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new RegistrySite(Path.of(args[1])));
        server.start();
        System.out.println("registry stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** id → card rows, each {label, value}, in file order. */
    private Map<String, List<String[]>> operators() throws IOException {
        Map<String, List<String[]>> res = new LinkedHashMap<>();
        List<String[]> rows = null;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.startsWith("id ")) {
                res.put(line.substring(3).trim(), rows = new ArrayList<>());
            } else if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t", 2));
            }
        }
        return res;
    }

    /** The number as the listing and the index give it: a non-breaking space, as a card may show, is a space. */
    private static String number(List<String[]> rows) {
        return rows.stream().filter(r -> r[0].startsWith("Реестровый номер")).map(r -> r[1].replace('\u00A0', ' '))
                .findFirst().orElse("");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
        Map<String, List<String[]>> operators = operators();
        StringBuilder out = new StringBuilder();
        boolean gzip = false;
        if (path.equals(REGISTRY) && query != null && query.startsWith("query=")) {
            String q = query.substring(6);
            out.append("<html><body><div class=\"result-block\">");
            operators.forEach((id, rows) -> {
                String number = number(rows);
                if (number.contains(q)) {
                    out.append("<div class=\"result-item reestr-item\" data-link=\"").append(REGISTRY)
                            .append("show.php?id=").append(escape(id)).append("\"><div><p>Реестровый номер ")
                            .append(escape(number)).append("</p></div><div></div><div></div></div>");
                }
            });
            out.append("</div></body></html>");
        } else if (path.equals(REGISTRY + "show.php") && query != null && query.startsWith("id=")) {
            List<String[]> rows = operators.get(query.substring(3));
            out.append("<html><body>");
            if (rows != null) {
                out.append("<div class=\"card-info-block\"><div>");
                for (String[] r : rows) {
                    out.append("<div><p>").append(escape(r[0])).append("</p><p>")
                            .append(escape(r.length > 1 ? r[1] : "")).append("</p></div>");
                }
                out.append("</div></div>");
            }
            out.append("</body></html>");
        } else if (path.equals("/download/agent/touroperator-registry-index.txt")) {
            operators.entrySet().stream().map(e -> new String[] {number(e.getValue()), e.getKey()})
                    .sorted(Comparator.comparing(n -> n[0])).forEach(n -> out.append(n[0]).append(' ').append(n[1]).append('\n'));
            String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
            gzip = accept != null && accept.contains("gzip");
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(buf)) {
                z.write(body);
            }
            body = buf.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
