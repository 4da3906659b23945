// Stand-in for the game server, which this project can't have: rooms in memory, the protocol the
// app speaks (join, event stream, intents, art) and the rules as the app's rules text gives them.
// Start: java stubs/GameServer.java PORT (0 takes a free port; the port is printed).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
    static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final int N = 6, KITTEN = 1, CAT = 2;
    static final String NO_LAST = "{\"at\":-1,\"moves\":[],\"gone\":[]}";
    static final SecureRandom RANDOM = new SecureRandom();
    static final Map<String, Room> rooms = new HashMap<>();
    static final Path ART = Path.of(System.getProperty("art", "stubs/art"));

    record Stream(int seat, BlockingQueue<String> queue) {}

    static class Room {
        final String code;
        final String[] tokens = new String[2], names = new String[2];
        final List<Stream> streams = new ArrayList<>();
        int[] owner = new int[N * N], kind = new int[N * N];
        int[] kittens = {8, 8}, cats = {0, 0};
        int turn, starter, winner = -1;
        String phase = "play";
        boolean[] ready = new boolean[2];
        String last = NO_LAST;
        final List<String> log = new ArrayList<>();

        Room(String code) { this.code = code; Arrays.fill(owner, -1); }

        boolean waiting() { return tokens[1] == null; }
        boolean online(int seat) { return streams.stream().anyMatch(s -> s.seat == seat); }
        boolean handEmpty(int p) { return kittens[p] + cats[p] == 0; }

        String state(int you) {
            boolean mine = !waiting() && turn == you && !phase.equals("over");
            List<Integer> placeable = new ArrayList<>(), graduatable = new ArrayList<>();
            for (int i = 0; i < N * N; i++) {
                if (mine && phase.equals("play") && kind[i] == 0) placeable.add(i);
                if (mine && phase.equals("graduate") && owner[i] == you) graduatable.add(i);
            }
            StringBuilder board = new StringBuilder();
            for (int i = 0; i < N * N; i++) board.append(i > 0 ? "," : "").append("{\"owner\":").append(owner[i]).append(",\"kind\":").append(kind[i]).append('}');
            return "{\"room\":" + str(code) + ",\"you\":" + you
                + ",\"names\":" + Arrays.stream(names).filter(Objects::nonNull).map(GameServer::str).toList()
                + ",\"online\":[" + online(0) + "," + online(1) + "],\"phase\":" + str(phase) + ",\"turn\":" + turn
                + ",\"board\":[" + board + "],\"last\":" + last
                + ",\"kittens\":[" + kittens[0] + "," + kittens[1] + "],\"cats\":[" + cats[0] + "," + cats[1] + "]"
                + ",\"placeable\":" + placeable + ",\"graduatable\":" + graduatable
                + ",\"canKitten\":" + (mine && phase.equals("play") && kittens[you] > 0)
                + ",\"canCat\":" + (mine && phase.equals("play") && cats[you] > 0)
                + ",\"winner\":" + winner + ",\"ready\":[" + ready[0] + "," + ready[1] + "],\"waiting\":" + waiting()
                + ",\"log\":[" + String.join(",", log.stream().map(GameServer::str).toList()) + "]}";
        }

        void broadcast() {
            for (Stream s : streams) s.queue.add("event: state\ndata: " + state(s.seat) + "\n\n");
        }

        void refuse(int seat, String message) {
            for (Stream s : streams) if (s.seat == seat) s.queue.add("event: error\ndata: {\"message\":" + str(message) + "}\n\n");
        }

        /** Places, pushes the neighbours, then graduates lines of three or ends the game. */
        String place(int p, int at, int k) {
            if (at < 0 || at >= N * N || kind[at] != 0) return "Das Feld ist nicht frei.";
            if ((k == CAT ? cats[p] : k == KITTEN ? kittens[p] : 0) == 0) return "Diese Figur hast du nicht mehr auf der Hand.";
            if (k == CAT) cats[p]--; else kittens[p]--;
            owner[at] = p; kind[at] = k;
            log.add(names[p] + " setzt " + (k == CAT ? "eine Katze" : "ein Kätzchen") + " auf " + field(at) + ".");
            List<String> moves = new ArrayList<>(), gone = new ArrayList<>();
            int r = at / N, c = at % N;
            for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++) {
                int nr = r + dr, nc = c + dc, tr = nr + dr, tc = nc + dc;
                if ((dr == 0 && dc == 0) || !on(nr, nc)) continue;
                int from = nr * N + nc;
                if (kind[from] == 0 || (k == KITTEN && kind[from] == CAT)) continue;
                if (!on(tr, tc)) {
                    if (kind[from] == CAT) cats[owner[from]]++; else kittens[owner[from]]++;
                    log.add("Ein Stein von " + names[owner[from]] + " fällt von " + field(from) + " zurück auf die Hand.");
                    owner[from] = -1; kind[from] = 0;
                    moves.add("{\"from\":" + from + ",\"to\":-1}");
                } else if (kind[tr * N + tc] == 0) {
                    int to = tr * N + tc;
                    owner[to] = owner[from]; kind[to] = kind[from]; owner[from] = -1; kind[from] = 0;
                    moves.add("{\"from\":" + from + ",\"to\":" + to + "}");
                }
            }
            for (int q : new int[] {p, 1 - p}) {
                if (winner < 0 && line(q, true) != null) {
                    winner = q; phase = "over";
                    log.add(names[q] + " hat drei Katzen in einer Reihe und gewinnt.");
                }
            }
            for (int q : new int[] {p, 1 - p}) {
                for (int[] three; winner < 0 && (three = line(q, false)) != null; ) {
                    for (int i : three) {
                        gone.add("{\"at\":" + i + ",\"owner\":" + q + ",\"kind\":" + kind[i] + "}");
                        owner[i] = -1; kind[i] = 0;
                    }
                    cats[q] += 3;
                    log.add("Drei in einer Reihe: " + names[q] + " bekommt drei Katzen.");
                }
            }
            last = "{\"at\":" + at + ",\"moves\":" + moves + ",\"gone\":" + gone + "}";
            if (winner < 0) nextTurn(1 - p);
            return null;
        }

        String graduate(int p, int at) {
            if (at < 0 || at >= N * N || owner[at] != p) return "Dort liegt kein Stein von dir.";
            last = "{\"at\":-1,\"moves\":[],\"gone\":[{\"at\":" + at + ",\"owner\":" + p + ",\"kind\":" + kind[at] + "}]}";
            log.add(names[p] + " befördert den Stein auf " + field(at) + " zur Katze.");
            owner[at] = -1; kind[at] = 0; cats[p]++;
            nextTurn(p);
            return null;
        }

        void nextTurn(int p) { turn = p; phase = handEmpty(p) ? "graduate" : "play"; }

        /** A line of three of [p]'s pieces, only cats when [cats]. */
        int[] line(int p, boolean catsOnly) {
            int[][] dirs = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
            for (int i = 0; i < N * N; i++) for (int[] d : dirs) {
                int r = i / N, c = i % N;
                if (!on(r + 2 * d[0], c + 2 * d[1])) continue;
                int[] three = {i, i + d[0] * N + d[1], i + 2 * (d[0] * N + d[1])};
                if (Arrays.stream(three).allMatch(j -> owner[j] == p && (!catsOnly || kind[j] == CAT))) return three;
            }
            return null;
        }

        void newRound() {
            Arrays.fill(owner, -1); Arrays.fill(kind, 0); Arrays.fill(ready, false);
            kittens = new int[] {8, 8}; cats = new int[] {0, 0};
            winner = -1; starter = 1 - starter; turn = starter; phase = "play";
            last = NO_LAST;
            log.add("Neue Runde: " + names[turn] + " beginnt.");
        }
    }

    static boolean on(int r, int c) { return r >= 0 && r < N && c >= 0 && c < N; }

    static String field(int i) { return "" + (char) ('a' + i % N) + (N - i / N); }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /** Reads a string or number field of a flat JSON object; "" when absent. */
    static String value(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return "";
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    static String token() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        if (code != 204) ex.getResponseBody().write(bytes);
        ex.close();
    }

    static int seatOf(Room room, String token) {
        for (int i = 0; i < 2; i++) if (token.equals(room.tokens[i])) return i;
        return -1;
    }

    static synchronized String join(String code, String token, String name, int[] status) {
        Room room;
        if (code.isEmpty()) {
            room = rooms.values().stream().filter(Room::waiting).findFirst().orElse(null);
            if (room == null) {
                do {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < 4; i++) b.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
                    code = b.toString();
                } while (rooms.containsKey(code));
                rooms.put(code, room = new Room(code));
            }
        } else if ((room = rooms.get(code)) == null) {
            status[0] = 404;
            return "{\"message\":" + str("Einen Raum " + code + " gibt es nicht.") + "}";
        }
        int seat = token.isEmpty() ? -1 : seatOf(room, token);
        if (seat < 0) {
            seat = room.tokens[0] == null ? 0 : room.tokens[1] == null ? 1 : -1;
            if (seat < 0) {
                status[0] = 409;
                return "{\"message\":" + str("Der Raum " + code + " ist schon voll.") + "}";
            }
            room.tokens[seat] = token();
            room.names[seat] = name.isEmpty() ? "Spieler " + (seat + 1) : name;
            room.log.add(room.names[seat] + " setzt sich an den Tisch.");
            room.broadcast();
        }
        status[0] = 200;
        return "{\"room\":" + str(room.code) + ",\"token\":" + str(room.tokens[seat]) + ",\"seat\":" + seat + "}";
    }

    static synchronized String action(String json) {
        Room room = rooms.get(value(json, "room"));
        int seat = room == null ? -1 : seatOf(room, value(json, "token"));
        if (seat < 0) return "Unbekannter Platz.";
        String type = value(json, "type"), error = null;
        int at = value(json, "at").isEmpty() ? -1 : Integer.parseInt(value(json, "at"));
        if (type.equals("ready")) {
            if (!room.phase.equals("over")) error = "Die Partie läuft noch.";
            else room.ready[seat] = true;
            if (room.ready[0] && room.ready[1]) room.newRound();
        } else if (room.waiting()) {
            error = "Es fehlt noch die zweite Person.";
        } else if (room.turn != seat || room.phase.equals("over")) {
            error = "Du bist nicht dran.";
        } else if (type.equals("place") && room.phase.equals("play")) {
            error = room.place(seat, at, value(json, "kind").isEmpty() ? KITTEN : Integer.parseInt(value(json, "kind")));
        } else if (type.equals("graduate") && room.phase.equals("graduate")) {
            error = room.graduate(seat, at);
        } else {
            error = "Das geht gerade nicht.";
        }
        if (error != null) room.refuse(seat, error); else room.broadcast();
        return null;
    }

    static void stream(HttpExchange ex, Map<String, String> query) throws IOException {
        Stream stream;
        Room room;
        synchronized (GameServer.class) {
            room = rooms.get(query.getOrDefault("room", ""));
            int seat = room == null ? -1 : seatOf(room, query.getOrDefault("token", ""));
            if (seat < 0) { send(ex, 404, "{\"message\":\"Unbekannter Platz.\"}"); return; }
            stream = new Stream(seat, new LinkedBlockingQueue<>());
            room.streams.add(stream);
            room.broadcast();
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                String event = stream.queue.poll(2, TimeUnit.SECONDS);
                out.write((event == null ? ": ping\n\n" : event).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The player has gone: the stream closes and the others see them offline.
        } finally {
            synchronized (GameServer.class) {
                room.streams.remove(stream);
                room.broadcast();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> query = new HashMap<>();
                String raw = ex.getRequestURI().getRawQuery();
                if (raw != null) for (String kv : raw.split("&")) {
                    String[] p = kv.split("=", 2);
                    query.put(p[0], p.length > 1 ? java.net.URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
                }
                if (method.equals("POST") && path.equals("/join")) {
                    int[] status = new int[1];
                    String answer = join(value(body, "room"), value(body, "token"), value(body, "name"), status);
                    send(ex, status[0], answer);
                } else if (method.equals("POST") && path.equals("/action")) {
                    String error = action(body);
                    if (error != null) send(ex, 404, "{\"message\":" + str(error) + "}"); else send(ex, 204, "");
                } else if (method.equals("GET") && path.equals("/stream")) {
                    stream(ex, query);
                } else if (method.equals("GET") && path.matches("/art/[a-z0-9]+\\.png") && Files.exists(ART.resolve(path.substring(5)))) {
                    byte[] png = Files.readAllBytes(ART.resolve(path.substring(5)));
                    ex.getResponseHeaders().set("Content-Type", "image/png");
                    ex.sendResponseHeaders(200, png.length);
                    ex.getResponseBody().write(png);
                    ex.close();
                } else {
                    send(ex, 404, "{\"message\":\"Nicht gefunden.\"}");
                }
            } catch (RuntimeException e) {
                send(ex, 400, "{\"message\":" + str("Ungültige Anfrage.") + "}");
            }
        });
        server.start();
        System.out.println("GameServer listens on port " + server.getAddress().getPort());
    }
}
