/*
 * Stand-in for the score server that ScoreCanvas posts to (upload.aspx and download.aspx), which
 * can't be had here. It keeps the uploaded scores in memory and answers every board from them.
 * Start: java -cp target/classes ScoreServer [port]; the game reaches it through the JVM's proxy
 * settings, -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer implements HttpHandler {
    /** The game id that ScoreCanvas asks for as the board over all games. */
    private static final String ALL_GAMES = "135";
    private static final int BOARD_SIZE = 5;

    /** Each device's (mc's) best score in each game, by "mc_gameId": { mc, gameId, name, score }. */
    private final Map<String, String[]> best = new HashMap<String, String[]>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/scorewithprize/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("score server on 127.0.0.1:" + server.getAddress().getPort());
    }

    public void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String answer = null;
        try {
            if (path.endsWith("/upload.aspx")) {
                answer = upload(param(body, "str"));
            } else if (path.endsWith("/download.aspx")) {
                answer = download(param(body, "mc"), Integer.parseInt(param(body, "score")), param(body, "gameid"));
            }
        } catch (RuntimeException e) {
            answer = null;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** str is ZZ 0*SCO_mc_gameId_model_score_name_password. */
    private synchronized String upload(String str) {
        String[] f = str.substring(str.indexOf("SCO_") + 4).split("_", -1);
        String mc = f[0];
        String gameId = f[1];
        int score = Integer.parseInt(f[3]);
        String[] kept = best.get(mc + "_" + gameId);
        if (kept == null || score > Integer.parseInt(kept[3])) {
            best.put(mc + "_" + gameId, new String[] { mc, gameId, f[4], String.valueOf(score) });
        }
        return "OK";
    }

    /**
     * Answers ":|best:bestRank|rank:" and a line of at most five "rank|name|score|" entries, best
     * first: the device's best score and that score's rank, then the rank of the given score.
     * Game 135 ranks each device by the sum of its bests over all games.
     */
    private synchronized String download(String mc, int score, String gameId) {
        final Map<String, Integer> scores = new HashMap<String, Integer>();
        Map<String, String> names = new HashMap<String, String>();
        for (String[] e : best.values()) {
            if (ALL_GAMES.equals(gameId) || e[1].equals(gameId)) {
                Integer sum = scores.get(e[0]);
                scores.put(e[0], Integer.parseInt(e[3]) + (sum == null ? 0 : sum.intValue()));
                if (!names.containsKey(e[0]) || e[2].length() > 0) {
                    names.put(e[0], e[2]);
                }
            }
        }
        List<String> devices = new ArrayList<String>(scores.keySet());
        Collections.sort(devices, new java.util.Comparator<String>() {
            public int compare(String a, String b) {
                return scores.get(b).compareTo(scores.get(a));
            }
        });
        Integer mine = scores.get(mc);
        StringBuffer answer = new StringBuffer(":|");
        answer.append(mine == null ? 0 : mine.intValue()).append(':');
        answer.append(mine == null ? 0 : rank(scores, mine.intValue())).append('|');
        answer.append(rank(scores, score)).append(":\n");
        for (int i = 0; i < devices.size() && i < BOARD_SIZE; i++) {
            String device = devices.get(i);
            answer.append(rank(scores, scores.get(device).intValue())).append('|').append(names.get(device)).append('|')
                    .append(scores.get(device)).append('|');
        }
        return answer.toString();
    }

    private static int rank(Map<String, Integer> scores, int score) {
        int rank = 1;
        for (Integer other : scores.values()) {
            if (other.intValue() > score) {
                rank++;
            }
        }
        return rank;
    }

    private static String param(String body, String name) {
        String[] pairs = body.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) {
                return pairs[i].substring(name.length() + 1);
            }
        }
        throw new IllegalArgumentException("no " + name);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1) {
            buf.write(ch);
        }
        return new String(buf.toByteArray(), "UTF-8");
    }
}
