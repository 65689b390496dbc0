/*
 * Stand-in for the game's server, which is not rebuilt here. A small UDP server for this machine
 * that answers fight.util.GameClient in its own protocol, using the project's app.data.Packet and
 * app.data.Connection, so that two instances of the game can log in, meet in the lobby or in a
 * room, fight each other and report the result. Everything is kept in memory and everything it
 * answers comes from what players sent it, or from what its operator gave it at the start.
 *
 * Start (after mvn -B -q compile):  java -cp target/classes server.GameServer [port] [KEY=VALUE...]
 * The port defaults to 27878, the port the client uses. KEY=VALUE pairs are what the operator
 * gives the server to send with every account: NEWS=<text>, UPDATE=<version> UPATH=<zip url>.
 */
package server;

import app.data.Connection;
import app.data.Packet;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.Inflater;

public class GameServer implements Runnable {
    public static final int DEFAULT_PORT = 27878;
    private static final long TIMEOUT = 20000L;
    private static final int PAGE = 20;
    private static final int CHUNK = 950;

    private final int port;
    private Connection connection;
    private volatile boolean running;
    private final Packet in = new Packet(65536);
    private final Packet out = new Packet(65536);
    private final Packet data = new Packet(65536);
    private final Packet chunk = new Packet(CHUNK + 18);
    private InetSocketAddress sender;
    private InetSocketAddress target;
    private long pendingAck;
    private long now;
    // room and record ids have four digits at least: the game's text field takes no shorter ID
    private int nextId = 1000;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<InetSocketAddress, Player> players = new LinkedHashMap<>();
    private final List<Player> queue = new ArrayList<>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final Map<InetSocketAddress, Record> uploads = new HashMap<>();
    private final List<Record> records = new ArrayList<>();

    /** A FighterTag: password, stats, and the cloud save as the client pushed it. */
    private static final class Account {
        String name;
        String password;
        String country = "ZZ";
        String device = "PC";
        int f1, score, wins, losses, draws, matches, disconnects;
        /** A reset asked with the registered e-mail: the next login's password becomes the password. */
        boolean reset;
        final Map<String, String> save = new LinkedHashMap<>();
        /** The UUID of the device that pushed the save: its own progress is newer, its logins get none. */
        String saveDevice;
    }

    /** A logged-in client, known by its address. */
    private static final class Player {
        InetSocketAddress address;
        Account account;
        int hash;
        int status = 2;
        long seen;
        Room room;
        Match match;
        int role;
    }

    /** Two paired players; id stays 0 until both are ready. */
    private static final class Match {
        final Player[] side = new Player[2];
        final int[] result = {-1, -1};
        int ready;
        int id;
    }

    private static final class Room {
        int id;
        List<String> fields;
        final List<Player> members = new ArrayList<>();
    }

    /** An uploaded replay or combo block, kept as the client sent it. */
    private static final class Record {
        int id;
        Account owner;
        byte[] bytes;
        BitSet got;
        final Set<String> likes = new HashSet<>();
        String name = "", title = "";
        char tag;
        int sequence, groupId, frameIndex, minLevel, maxLevel, sessionKey, first, second;
        byte[] extra = new byte[0];
    }

    /**
     * What the server's operator gives it to send with every account (login and cloud save
     * answers), as KEY=VALUE: NEWS=<text> for the news line, UPDATE=<version> with
     * UPATH=<url of the update zip> for a content update (sent to older versions only).
     */
    private final Map<String, String> notice = new LinkedHashMap<>();

    public GameServer(int port, String... keysAndValues) {
        this.port = port;
        for (String kv : keysAndValues) {
            int at = kv.indexOf('=');
            if (at > 0)
                notice.put(kv.substring(0, at), kv.substring(at + 1));
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        GameServer server = new GameServer(port, args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        if (server.open() < 0) {
            System.err.println("Can not listen on UDP port " + port);
            System.exit(1);
        }
        System.out.println("Stand-in game server listening on UDP port " + port);
        server.run();
    }

    /** Binds the UDP port on this machine; gives the port, or -1 when it can not be had. */
    public int open() {
        connection = new Connection(0);
        int bound = connection.bind(port, port, 0);
        if (bound < 0)
            connection.close();
        return bound;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        running = true;
        long lastSweep = 0L;
        while (running) {
            now = System.currentTimeMillis();
            boolean idle = true;
            while (connection.receive(in)) {
                idle = false;
                try {
                    handle();
                } catch (RuntimeException e) {
                    System.out.println("Bad packet from " + in.remoteAddress + ": " + e);
                }
            }
            if (now - lastSweep > 1000L) {
                lastSweep = now;
                for (Player p : new ArrayList<>(players.values()))
                    if (now - p.seen > TIMEOUT) {
                        log(p.account.name + " timed out");
                        drop(p);
                    }
            }
            if (idle) {
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
        connection.close();
    }

    private void handle() {
        sender = in.remoteAddress;
        pendingAck = 0L;
        Player p = players.get(sender);
        if (p != null)
            p.seen = now;
        if (in.size > 8 && in.data[8] == '$') {
            // peer frame sent through the server: pass it on to the receiver named in bytes 4-7
            Player to = p == null ? null : findPlayer(in.readIntAt(4));
            if (to != null)
                connection.send(to.address, in.data, 0, in.size);
            return;
        }
        if (in.size > 18 && in.data[8] == '#' && in.data[9] == '#') {
            receiveChunk();
            return;
        }
        if (!in.readTrailer())
            return;
        pendingAck = in.timestamp;
        String op = in.readString();
        if ("l".equals(op)) {
            login();
        } else if ("i".equals(op)) {
            info();
        } else if (p == null) {
            return;
        } else if (".".equals(op)) {
            keepAlive(p);
        } else if ("r".equals(op)) {
            ready(p);
        } else if ("h".equals(op)) {
            challenge(p);
        } else if ("n".equals(op)) {
            answer(p);
        } else if ("s".equals(op)) {
            result(p);
        } else if ("c".equals(op)) {
            chat(p);
        } else if ("m".equals(op)) {
            // ping between two players: pass it on to the one named by PLID
            Player to = findPlayer(in.getInt("PLID", 0, 6));
            if (to != null)
                connection.send(to.address, in.data, 0, in.size);
        } else if ("q".equals(op)) {
            log(p.account.name + " left");
            drop(p);
        }
        if (pendingAck != 0L) {
            begin("M", sender);
            send();
        }
    }

    // ---- packets out

    /** Starts a packet to one address; the first one to the sender carries its ACK. */
    private void begin(String op, InetSocketAddress to) {
        target = to;
        out.startPacket(op, 0L);
        if (pendingAck != 0L && to.equals(sender)) {
            out.writeKeyString("ACK", String.valueOf(pendingAck));
            pendingAck = 0L;
        }
    }

    private void send() {
        out.send(connection, target, 0, 0L, 0);
    }

    private void writeKeyBytes(String key, Packet value) {
        out.writeString(key);
        if (value.offset >= 0xFD) {
            out.writeByte(0xFD);
            out.writeInt(value.offset);
        } else {
            out.writeByte(value.offset);
        }
        out.writeBytes(value.data, 0, value.offset);
    }

    private void writeStats(Account a) {
        out.writeKeyInt("F1", a.f1);
        out.writeKeyInt("SCORE", a.score);
        out.writeKeyInt("WINS", a.wins);
        out.writeKeyInt("LOSES", a.losses);
        out.writeKeyInt("DRAWS", a.draws);
        out.writeKeyInt("MATCHES", a.matches);
        out.writeKeyInt("DISCON", a.disconnects);
        out.writeKeyInt("RANK", rank(a));
        out.writeKeyInt("TIER", tier(a));
    }

    /** Stats, then the room (RM) or the lobby (COUNT, OP<i>, FLG<i>, EXTRA). */
    private void writeState(Player p) {
        writeStats(p.account);
        if (p.room != null) {
            out.writeKeyString("RM", roomString(p.room));
            return;
        }
        StringBuilder extra = new StringBuilder();
        int n = 0;
        for (Player o : players.values()) {
            if (o == p || o.room != null)
                continue;
            out.writeKeyString("OP" + n, o.account.name);
            out.writeKeyString("FLG" + n, o.account.country.substring(0, 2).toUpperCase() + o.status);
            extra.append(n == 0 ? "" : ",").append(rank(o.account));
            n++;
        }
        out.writeKeyInt("COUNT", n);
        out.writeKeyString("EXTRA", n == 0 ? "0" : extra.toString());
    }

    private void sendState(Player p) {
        begin("T", p.address);
        writeState(p);
        send();
    }

    /**
     * The operator's keys; the update only to a client of an older version (its VER), and only
     * with its UPATH (without one the client would fetch from its built-in web address).
     */
    private void writeNotice() {
        String update = notice.get("UPDATE");
        boolean older = update != null && notice.containsKey("UPATH") && digits(in.getString("VER", "")) < digits(update);
        for (Map.Entry<String, String> e : notice.entrySet())
            if (older || !(e.getKey().equals("UPDATE") || e.getKey().equals("UPATH")))
                out.writeKeyString(e.getKey(), e.getValue());
    }

    /** The decimal digits of a version, joined: "1.291" gives 1291. */
    private static int digits(String version) {
        String d = version.replaceAll("[^0-9]", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    // ---- login and requests

    /**
     * Finds or creates the account; a wrong password is refused with INVALIDPASS, except for a
     * reset (PASSRESET), which the player asks for without it, and the first login after one.
     */
    private Account account() {
        String name = in.getString("NAME", "");
        String password = in.getString("PWD", "");
        Account a = accounts.get(name);
        if (a != null && in.getString("LPARAM", "").startsWith("PASSRESET|"))
            return a;
        if (a == null) {
            a = new Account();
            a.name = name;
            a.password = password;
            accounts.put(name, a);
            log("new FighterTag " + name);
        } else if (a.reset && !password.isEmpty()) {
            // the client cleared its password at the reset and makes a new one at its next start
            a.password = password;
            a.reset = false;
            log(name + " is let in after the reset");
        } else if (!a.password.equals(password)) {
            begin("M", sender);
            out.writeKeyString("HINT", "INVALIDPASS");
            out.writeKeyString("MSG", "Wrong password for this FighterTag.");
            send();
            return null;
        }
        String country = in.getString("KUNI", "");
        if (country.length() >= 2)
            a.country = country;
        String device = in.getString("DEV", "");
        if (device.length() > 0)
            a.device = device.replace(',', '_');
        return a;
    }

    private void login() {
        drop(players.get(sender));
        Account a = account();
        if (a == null)
            return;
        for (Player o : new ArrayList<>(players.values()))
            if (o.account == a)
                drop(o);
        Room room = null;
        String roomTag = in.getString("ROOM", null);
        if (roomTag != null) {
            int colon = roomTag.indexOf(':');
            String key = colon < 0 ? "" : roomTag.substring(colon + 1);
            try {
                room = rooms.get(Integer.valueOf(colon < 0 ? roomTag : roomTag.substring(0, colon)));
            } catch (NumberFormatException e) {
                room = null;
            }
            String roomKey = room == null ? "" : room.fields.get(2);
            if (room == null || (roomKey.length() == 16 && !roomKey.equals(key))) {
                // refused: back to the room list (screen 35) with the reason
                begin("M", sender);
                out.writeKeyString("HINT", "KICK");
                out.writeKeyInt("ERR", 35);
                out.writeKeyString("MSG", room == null ? "Room not found." : "Wrong room password.");
                send();
                return;
            }
            a.f1 = in.getInt("F1", a.f1, 6);
        }
        Player p = new Player();
        p.address = sender;
        p.account = a;
        p.hash = nextId++;
        p.seen = now;
        players.put(sender, p);
        if (room != null) {
            p.room = room;
            room.members.add(p);
            for (Player m : room.members)
                if (m != p)
                    sendState(m);
        }
        log(a.name + " logged in from " + sender + (room != null ? " to room " + room.id : ""));
        begin("T", sender);
        out.writeKeyString("NAME", a.name);
        out.writeKeyInt("HASH", p.hash);
        if (!in.getString("UUID", "").equals(a.saveDevice))
            for (Map.Entry<String, String> e : a.save.entrySet())
                out.writeKeyString(e.getKey(), e.getValue());
        writeNotice();
        writeState(p);
        send();
    }

    private void info() {
        drop(players.get(sender));
        Account a = account();
        if (a == null)
            return;
        String request = in.getString("LPARAM", "");
        if (request.startsWith("eJ"))
            request = inflate(request);
        if (!request.startsWith("DATA|"))
            log(a.name + " asks " + (request.length() > 40 ? request.substring(0, 40) + "..." : request));
        if (request.startsWith("DOWN|")) {
            download(request.substring(5));
            return;
        }
        begin("M", sender);
        if (request.startsWith("ROOMC|")) {
            Room r = new Room();
            r.id = nextId++;
            r.fields = new ArrayList<>();
            StringTokenizer t = new StringTokenizer(request.substring(6), ",");
            while (t.hasMoreTokens())
                r.fields.add(t.nextToken());
            // the plain form ends with 0 where the packed form has its checksum
            if (r.fields.size() > 9)
                r.fields.remove(r.fields.size() - 1);
            while (r.fields.size() < 9)
                r.fields.add("0");
            rooms.put(r.id, r);
            log(a.name + " created room " + r.id);
            out.writeKeyString("HINT", "ROOMC");
            out.writeKeyInt("ROOMID", r.id);
        } else if (request.startsWith("ROOML|")) {
            out.writeKeyString("HINT", "ROOML");
            int n = 0;
            for (Room r : rooms.values())
                out.writeKeyString("RM" + n++, roomString(r));
            out.writeKeyInt("COUNT", n);
        } else if (request.startsWith("LB|")) {
            out.writeKeyString("HINT", "LB");
            leaderboard(a, request.substring(3));
        } else if (request.startsWith("REP|")) {
            out.writeKeyString("HINT", "REP");
            listRecords(request.substring(4));
        } else if (request.startsWith("UP|")) {
            Record r = new Record();
            r.id = nextId++;
            r.owner = a;
            r.bytes = new byte[in.getInt("RAW", 0, 6)];
            r.got = new BitSet(r.bytes.length);
            uploads.put(sender, r);
            out.writeKeyInt("HASH", r.id);
        } else if (request.startsWith("LIKE|")) {
            Record r = findRecord(request.substring(5));
            if (r != null)
                r.likes.add(a.name);
            out.writeKeyString("HINT", "LIKE");
            out.writeKeyInt("LIKED", r == null ? 0 : r.likes.size());
        } else if (request.startsWith("PASSCH|")) {
            // the new password; the client keeps its token (ScriptLoader.hashString) and sends that as PWD
            a.password = token(request.substring(7));
            log(a.name + " changed the password");
            out.writeKeyString("HINT", "PASSCH");
        } else if (request.startsWith("PASSRESET|")) {
            String mail = request.substring(10);
            if (mail.isEmpty() || !mail.equals(a.save.get("EMAIL"))) {
                log(a.name + ": no reset, " + (mail.isEmpty() ? "no e-mail given" : mail + " is not its e-mail"));
                out.writeKeyString("MSG", "This e-mail address is not registered for this FighterTag.");
            } else {
                a.reset = true;
                // No e-mail is sent: the reset is only written to standard output, although the
                // answer tells the player to check their e-mail. account() then takes the next
                // non-empty password given at login as the new password.
                log("mail to " + mail + ": the password of " + a.name + " is reset; enter a new one when the game asks at your next login");
                out.writeKeyString("HINT", "PASSRESET");
                out.writeKeyString("MSG", "Please check your e-mail to\rreceive your new password.");
            }
        } else if (request.startsWith("EMAIL|")) {
            a.save.put("EMAIL", request.substring(6));
            log(a.name + " registered the e-mail " + request.substring(6));
            out.writeKeyString("HINT", "EMAIL");
        } else if (request.startsWith("DATA|") || request.startsWith("PUSH|")) {
            // a cloud save pushed (DATA) or asked back (PUSH): answered with the account as kept
            if (request.startsWith("DATA|")) {
                String[] f = request.substring(5).split(";", -1);
                for (int i = 0; i + 1 < f.length; i += 2)
                    a.save.put(f[i], f[i + 1]);
                a.saveDevice = in.getString("UUID", "");
            }
            log(a.name + (request.startsWith("DATA|") ? " pushed" : " restored") + " the cloud save");
            out.writeKeyString("HINT", "PUSHOK");
            for (Map.Entry<String, String> e : a.save.entrySet())
                out.writeKeyString(e.getKey(), e.getValue());
            writeNotice();
        }
        send();
    }

    /** Save pushes over 100 chars come deflated and in Base64. */
    private static String inflate(String text) {
        try {
            Inflater inflater = new Inflater();
            inflater.setInput(Base64.getMimeDecoder().decode(text));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && inflater.needsInput())
                    break;
                bytes.write(buf, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return "";
        }
    }

    // ---- lobby, challenge, ready, go, result

    private void keepAlive(Player p) {
        String qm = in.getString("QM", null);
        if (qm != null && p.match == null && p.room == null) {
            if (!qm.equals("1")) {
                queue.remove(p);
            } else if (!queue.contains(p)) {
                queue.add(p);
                if (queue.size() >= 2)
                    pair(queue.get(0), queue.get(1));
            }
        }
        if (pendingAck != 0L)
            sendState(p);
    }

    private void challenge(Player p) {
        Player o = findPlayer(in.getString("OP", ""));
        if (o == null || o == p || o.match != null || p.match != null) {
            begin("N", p.address);
            out.writeKeyString("HINT", "CANCEL");
            send();
            return;
        }
        pair(p, o);
    }

    /** Pairs two players, the first as role 0, and gives each the other's name and address. */
    private void pair(Player a, Player b) {
        Match m = new Match();
        m.side[0] = a;
        m.side[1] = b;
        for (int i = 0; i < 2; i++) {
            m.side[i].match = m;
            m.side[i].role = i;
            m.side[i].status = 3;
            queue.remove(m.side[i]);
        }
        log(a.account.name + " vs " + b.account.name);
        for (int i = 1; i >= 0; i--) {
            Player other = m.side[i ^ 1];
            begin("C", m.side[i].address);
            out.writeKeyString("NAME", other.account.name);
            out.writeKeyInt("HASH", other.hash);
            out.writeKeyString("IP", other.address.getAddress().getHostAddress());
            out.writeKeyInt("LPORT", other.address.getPort());
            out.writeKeyInt("ROLE", other.role);
            out.writeKeyString("KUNI", other.account.country);
            out.writeKeyString("DEV", other.account.device);
            out.writeKeyInt("TRF", 0);
            writeStats(other.account);
            send();
        }
    }

    private void answer(Player p) {
        Match m = p.match;
        if (m == null || m.id != 0)
            return;
        String hint = in.getString("HINT", "CANCEL");
        String reason = in.getString("RSN", null);
        if (hint.equals("ACCEPT")) {
            begin("N", m.side[p.role ^ 1].address);
            out.writeKeyString("HINT", "ACCEPT");
            send();
            return;
        }
        for (Player s : m.side) {
            s.match = null;
            s.status = 2;
            if (players.get(s.address) == s) {
                begin("N", s.address);
                out.writeKeyString("HINT", "CANCEL");
                if (reason != null)
                    out.writeKeyString("RSN", reason);
                send();
            }
        }
    }

    private void ready(Player p) {
        Match m = p.match;
        if (m == null) {
            sendState(p);
            return;
        }
        if (m.id != 0)
            return;
        m.ready |= 1 << p.role;
        p.status = 4;
        for (Player s : m.side) {
            begin("R", s.address);
            out.writeKeyInt("READY", m.ready);
            send();
        }
        if (m.ready == 3) {
            m.id = nextId++;
            for (Player s : m.side) {
                s.status = 5;
                begin("G", s.address);
                out.writeKeyInt("MID", m.id);
                out.writeKeyInt("MTCID", m.id);
                out.writeKeyInt("HOSTED", 0);
                send();
            }
        }
    }

    private void result(Player p) {
        Match m = p.match;
        if (m == null || m.id == 0)
            return;
        m.result[p.role] = in.getInt("RES", 4, 6);
        if (m.result[p.role ^ 1] >= 0)
            settle(m);
    }

    /**
     * RES per side: 1 win, 2 loss, 3 draw, 6 abort, +16 out of sync. A side wins when it says so
     * or the other says it lost or aborted, and the other side does not claim the win too.
     */
    private void settle(Match m) {
        int a = m.result[0] & 15, b = m.result[1] & 15;
        boolean desync = ((m.result[0] | m.result[1]) & 16) != 0;
        boolean win0 = a == 1 || b == 2 || b == 6;
        boolean win1 = b == 1 || a == 2 || a == 6;
        int winner = desync || win0 == win1 ? -1 : (win0 ? 0 : 1);
        int delta = 0;
        if (winner >= 0) {
            Account w = m.side[winner].account, l = m.side[winner ^ 1].account;
            delta = Math.max(1, Math.min(30, 15 + (l.score - w.score) / 20));
            w.score += delta;
            l.score = Math.max(0, l.score - delta);
            w.wins++;
            l.losses++;
            w.matches++;
            l.matches++;
        } else if (!desync && !win0 && (a == 3 || b == 3)) {
            for (Player s : m.side) {
                s.account.draws++;
                s.account.matches++;
            }
        }
        for (int i = 0; i < 2; i++)
            if (m.result[i] == 6)
                m.side[i].account.disconnects++;
        log("match " + m.id + ": " + (winner < 0 ? "no winner" : m.side[winner].account.name + " wins +" + delta));
        for (Player s : m.side) {
            s.match = null;
            s.status = 2;
            if (players.get(s.address) == s) {
                begin("S", s.address);
                out.writeKeyInt("WINNER", winner);
                out.writeKeyString("VICTOR", winner < 0 ? "" : m.side[winner].account.name);
                out.writeKeyInt("WSCORE", delta);
                send();
            }
        }
    }

    /** Removes a player: from the queue, its room (the others are told) and its match. */
    private void drop(Player p) {
        if (p == null || players.get(p.address) != p)
            return;
        players.remove(p.address);
        queue.remove(p);
        Room r = p.room;
        if (r != null) {
            r.members.remove(p);
            if (r.members.isEmpty())
                rooms.remove(r.id);
            for (Player m : r.members)
                sendState(m);
        }
        Match m = p.match;
        if (m == null)
            return;
        Player other = m.side[p.role ^ 1];
        if (m.id == 0) {
            other.match = null;
            other.status = 2;
            if (players.get(other.address) == other) {
                begin("N", other.address);
                out.writeKeyString("HINT", "CANCEL");
                send();
            }
        } else {
            if (m.result[p.role] < 0)
                m.result[p.role] = 6;
            if (m.result[p.role ^ 1] >= 0)
                settle(m);
        }
    }

    // ---- chat

    private void chat(Player p) {
        String to = in.getString("MSGID", "");
        int at = in.findKey("CHAT", 6);
        if (at < 0)
            return;
        int length = Packet.valueLength;
        List<Player> targets = new ArrayList<>();
        String channel = to;
        if (to.equals("Room")) {
            if (p.room != null)
                targets.addAll(p.room.members);
        } else if (to.equals("Common")) {
            for (Player o : players.values())
                if (o.room == null)
                    targets.add(o);
        } else {
            Player o = findPlayer(to);
            if (o != null)
                targets.add(o);
            channel = p.account.name;
        }
        byte[] text = new byte[length];
        System.arraycopy(in.data, at, text, 0, length);
        for (Player o : targets) {
            if (o == p)
                continue;
            begin("A", o.address);
            out.writeKeyString("MSGID", p.account.name);
            out.writeKeyString("ROOM", channel);
            out.writeString("CHAT");
            out.writeByte(length);
            out.writeBytes(text, 0, length);
            send();
        }
    }

    // ---- rooms

    /**
     * The room as the client's room string (MatchSetup): the creator's fields (header and match
     * settings) with id and member count, the checksum 0, then ten fields per member.
     */
    private String roomString(Room r) {
        StringBuilder b = new StringBuilder();
        b.append(r.id).append(',');
        for (int i = 1; i < r.fields.size(); i++) {
            String f = r.fields.get(i);
            if (i == 2 && f.length() == 16)
                f = "***";
            else if (i == 3)
                f = String.valueOf(r.members.size());
            b.append(f).append(',');
        }
        b.append(0).append(',');
        for (Player m : r.members) {
            Account a = m.account;
            b.append(a.name).append(',').append(a.f1).append(',').append(a.country.toLowerCase()).append(',')
                    .append(tier(a)).append(',').append(a.score).append(',').append(a.wins).append(',')
                    .append(a.matches).append(',').append(a.matches).append(',').append(a.device).append(',')
                    .append(' ').append(',');
        }
        return b.toString();
    }

    // ---- leaderboards

    private List<Account> scoreBoard() {
        List<Account> list = new ArrayList<>(accounts.values());
        list.sort((x, y) -> x.score != y.score ? y.score - x.score : x.name.compareTo(y.name));
        return list;
    }

    private int rank(Account a) {
        return scoreBoard().indexOf(a) + 1;
    }

    private static int tier(Account a) {
        return Math.min(7, a.wins / 10);
    }

    /** Best Journey level among the saved slots J0..J4, in twentieths. */
    private static int journey(Account a) {
        int best = 0;
        for (int i = 0; i < 5; i++) {
            StringTokenizer t = new StringTokenizer(a.save.getOrDefault("J" + i, ""), ",");
            if (t.countTokens() < 10)
                continue;
            t.nextToken();
            t.nextToken();
            t.nextToken();
            try {
                best = Math.max(best, Integer.parseInt(t.nextToken()) * 20);
            } catch (NumberFormatException e) {
                // not a level
            }
        }
        return best;
    }

    /** DATA: own rank, first, last, then per entry name, score, badge, percent; then 'K' countries ('I' ranks for FAV). */
    private void leaderboard(Account me, String which) {
        List<Account> board = scoreBoard();
        List<Account> rows;
        int first, last, own;
        data.offset = 0;
        if (which.startsWith("J")) {
            board.removeIf(a -> journey(a) == 0);
            board.sort((x, y) -> journey(y) - journey(x));
            own = board.indexOf(me) + 1;
            first = 0;
            last = Math.min(PAGE, board.size());
            rows = board.subList(first, last);
        } else if (which.startsWith("FAV")) {
            own = board.indexOf(me) + 1;
            rows = Collections.singletonList(me);
            first = 0;
            last = 0;
        } else {
            own = board.indexOf(me) + 1;
            int semi = which.indexOf(';');
            first = semi < 0 ? 0 : Math.max(0, Integer.parseInt(which.substring(semi + 1)));
            last = Math.min(first + PAGE, board.size()) - 1;
            rows = first <= last ? board.subList(first, last + 1) : Collections.<Account>emptyList();
        }
        data.writeInt(own);
        data.writeInt(first);
        data.writeInt(last);
        boolean journeyBoard = which.startsWith("J");
        for (Account a : rows) {
            data.writeString(a.name);
            data.writeInt(journeyBoard ? journey(a) : a.score);
            data.writeByte(tier(a));
            data.writeByte(a.matches == 0 ? 0 : a.wins * 100 / a.matches);
        }
        data.writeByte('K');
        for (Account a : rows) {
            data.writeByte(a.country.charAt(0));
            data.writeByte(a.country.charAt(1));
        }
        data.writeByte(which.startsWith("FAV") ? 'I' : 0);
        if (which.startsWith("FAV"))
            for (Account a : rows)
                data.writeInt(board.indexOf(a) + 1);
        writeKeyBytes("DATA", data);
    }

    // ---- replays and combos

    private void receiveChunk() {
        Record r = uploads.get(sender);
        if (r == null)
            return;
        int offset = in.readIntAt(10);
        int length = in.readIntAt(14);
        System.arraycopy(in.data, 18, r.bytes, offset, length);
        r.got.set(offset, offset + length);
        if (r.got.cardinality() < r.bytes.length)
            return;
        uploads.remove(sender);
        readHeader(r);
        records.add(r);
        log(r.owner.name + " uploaded " + r.tag + " " + r.id + " (" + r.bytes.length + " bytes)");
        begin("M", sender);
        out.writeKeyString("HINT", "UP");
        send();
    }

    /** Reads the 256-byte block header the client writes before the block data. */
    private static void readHeader(Record r) {
        Packet h = new Packet(r.bytes.length + 8);
        System.arraycopy(r.bytes, 0, h.data, 0, r.bytes.length);
        h.size = r.bytes.length;
        h.offset = 0;
        h.readPlainString();
        r.name = h.readPlainString();
        r.title = h.readPlainString();
        r.sequence = h.readInt();
        r.groupId = h.readInt();
        r.frameIndex = h.readInt();
        r.minLevel = h.readSignedByte();
        r.maxLevel = h.readSignedByte();
        h.readInt();
        r.tag = (char) h.readSignedByte();
        h.readInt();
        h.readInt();
        h.readShort();
        r.sessionKey = h.readShort();
        h.readShort();
        int extra = h.readShort();
        if (extra > 0 && extra <= 64) {
            r.extra = new byte[extra];
            System.arraycopy(h.data, h.offset, r.extra, 0, extra);
        }
        if (r.bytes.length > 257) {
            r.first = r.bytes[256];
            r.second = r.bytes[257];
        }
    }

    private Record findRecord(String id) {
        for (Record r : records)
            if (String.valueOf(r.id).equals(id))
                return r;
        return null;
    }

    /**
     * REP|<kind>;<n or FighterTag>: m/M combos, c/C replays; lower case newest first, upper case
     * most liked first; a FighterTag (SEARCH) lists that player's records.
     */
    private void listRecords(String which) {
        char kind = which.length() > 0 ? which.charAt(0) : 'c';
        int semi = which.indexOf(';');
        String after = semi < 0 ? "" : which.substring(semi + 1);
        int n = after.matches("[0-9]+") ? Integer.parseInt(after) : PAGE;
        String owner = after.matches("[0-9]*") ? null : after;
        boolean combos = kind == 'm' || kind == 'M';
        List<Record> list = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--)
            if ((records.get(i).tag == 'M') == combos && (owner == null || records.get(i).owner.name.equalsIgnoreCase(owner)))
                list.add(records.get(i));
        if (Character.isUpperCase(kind))
            list.sort((x, y) -> y.likes.size() - x.likes.size());
        if (list.size() > n)
            list = list.subList(0, n);
        data.offset = 0;
        data.writeShort(list.size());
        for (Record r : list) {
            data.writeString(String.valueOf(r.id));
            data.writeString(r.name.length() > 0 ? r.name : r.owner.name);
            data.writeString(combos ? "M" : (r.title.length() > 0 ? r.title : r.owner.name));
            data.writeByte(r.first);
            data.writeByte(r.second);
            if (combos) {
                data.writeByte(r.minLevel);
                data.writeInt(r.sequence);
                data.writeInt(r.groupId);
                data.writeInt(r.frameIndex);
                data.writeByte(r.extra.length);
                data.writeBytes(r.extra, 0, r.extra.length);
            } else {
                data.writeShort(r.sessionKey);
                data.writeByte(r.maxLevel);
                data.writeByte(r.minLevel);
                data.writeByte(0);
            }
            data.writeByte(0);
        }
        writeKeyBytes("DATA", data);
    }

    /** DOWN|d;<id> or DOWN|D;<id or FighterTag>: M HINT=DOWN RAW=<length>, then the block in chunks. */
    private void download(String which) {
        String key = which.length() > 2 ? which.substring(2) : "";
        Record found = findRecord(key);
        for (int i = records.size() - 1; i >= 0 && found == null; i--)
            if (records.get(i).owner.name.equals(key) && records.get(i).tag != 'M')
                found = records.get(i);
        begin("M", sender);
        out.writeKeyString("HINT", "DOWN");
        if (found != null)
            out.writeKeyInt("RAW", found.bytes.length);
        send();
        if (found == null)
            return;
        for (int offset = 0; offset < found.bytes.length; offset += CHUNK) {
            int length = Math.min(CHUNK, found.bytes.length - offset);
            chunk.writeIntAt(0, 0);
            chunk.writeIntAt(4, -1);
            chunk.data[8] = '#';
            chunk.data[9] = '#';
            chunk.writeIntAt(10, offset);
            chunk.writeIntAt(14, length);
            System.arraycopy(found.bytes, offset, chunk.data, 18, length);
            connection.send(sender, chunk.data, 0, 18 + length);
        }
    }

    // ---- helpers

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** The token the client sends as PWD for a password: a 64-bit hash of it, byte by byte, low digit first. */
    static String token(String password) {
        long h = 1311862288733744077L;
        for (int i = 0; i < password.length(); i++)
            h += 31L * h + password.charAt(i);
        StringBuilder b = new StringBuilder(16);
        for (int i = 0; i < 8; i++) {
            int v = (int) (h >> (8 * i)) & 0xFF;
            b.append(HEX[v & 15]).append(HEX[v >> 4]);
        }
        return b.toString();
    }

    private Player findPlayer(String name) {
        for (Player p : players.values())
            if (p.account.name.equals(name))
                return p;
        return null;
    }

    private Player findPlayer(int hash) {
        for (Player p : players.values())
            if (p.hash == hash)
                return p;
        return null;
    }

    private static void log(String text) {
        System.out.println(text);
    }
}
