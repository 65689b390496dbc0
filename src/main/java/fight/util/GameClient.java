/*
 * Runs the client side of online play: a background lookup of the game server and rough location,
 * a login over a datagram Connection, a loop that handles server messages, and a lockstep exchange
 * of per-frame inputs with peers. Callers record requests (connect, upload, room, challenge) in
 * static pending fields and outgoing Packets. tick, called once per game frame, turns those fields
 * into a login, sends the queued packets, passes replies to handleMessage, and during a match
 * builds one frame datagram per tick. All state is static and shared with the menu and battle
 * code; serverInfoRead, downloadStage and statusText are also written from the background thread.
 * Each frame's inputs live in inputBuffer, and a frame advances only once the needed players'
 * records are flagged present; replayMode sends the same frame datagrams through
 * GameEngine.settingsStore instead of the network.
 */
package fight.util;

import game.BattleEngine;
import game.GameEngine;
import game.ScriptLoader;
import game.GameState;
import game.MenuScreen;
import app.data.Base64;
import app.data.CompressedBlock;
import app.data.Connection;
import app.data.Packet;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameClient extends GameBase implements Runnable {
    private static final String SERVER_INFO_URL = "http://www.vendor.example/slashver.txt";
    private static final String GEOIP_JSON_URL = "https://freegeoip.net/json/";
    private static final String DOWNLOAD_URL_PATTERN = "http://www.vendor.example/release/slupdate%s.zip";
    private static final String HINT_FIELD = "HINT";
    private static final String HINT_RESET = "RESET";

    public static float longitude;
    /**
     * Input delay in frames: local input is stored syncFrame frames ahead of frameIndex. It starts
     * at 2 and setFrameCount can raise it to at most 20.
     */
    public static int syncFrame;
    /**
     * 0 means in sync. 1 means a mismatch was found, by the frame comparison or a type 126 record.
     * 2 means the banner was shown in the frame loop. reportResult adds bit 16 while it is
     * nonzero, and sendPing sends DFLAG at 2.
     */
    public static int outOfSync;
    /**
     * Set by callers and copied into byte 3 (A) and byte 2 (B) of the local frame record when that
     * frame is used; the desync check compares these two bytes between peers.
     */
    public static int localInputA;
    public static int localInputB;
    public static int pendingState;
    public static String matchHash;
    public static String errorText;
    public static int matchId;
    /**
     * 0 means the server has not been looked up, 1 the lookup thread is running, 2 a server is
     * known, 3 the lookup failed and the default host is used; tick connects only at 2 or above.
     */
    public static int connectStage;
    // a game server is known (connectStage 2): the main menu offers NET PLAY
    public static boolean online;
    /**
     * 0 idle, 1 update zip downloading (tick does nothing else meanwhile), 2 finished, -1 failed.
     * It is volatile because downloadUpdateZip moves it from 1 to 2 or -1 on its own thread and
     * tick acts on the result.
     */
    public static volatile int downloadStage;
    /**
     * While positive during a running match, tick counts it down and returns 1 (hold the frame)
     * instead of advancing.
     */
    public static int waitFrames;
    public static int finishCode;
    public static boolean replayMode;
    private static int localPort;
    private static int accessFlags;
    private static String localAddress;
    private static String pendingName;
    private static String pendingPassword;
    private static String pendingChatText;
    private static String pendingRoomTag;
    private static int matchSlot;
    /**
     * Content being uploaded in raw chunks, or null when no upload is active; its offset is the
     * next byte to send and its deadline the earliest time for the next chunk.
     */
    private static Packet uploadBuffer;
    private static boolean disconnectRequested;
    private static long lastFrameTime;
    private static Connection connection;
    /**
     * These two track an incoming raw transfer: the total length announced by the RAW key, and the
     * bytes received in order so far.
     */
    private static int uploadLength;
    private static int uploadOffset;
    /**
     * Number of used entries at the front of playerSlots; frame datagrams go to exactly these
     * peers.
     */
    private static int playerCount;
    private static int sendPosition;
    /**
     * Ticks without incoming frame data. Above 60 a waiting text is shown and sendPing stops
     * reporting match data.
     */
    private static int waitTicks;
    /**
     * Next frame to use; advanced by one each time tick returns 2 in the frame loop.
     */
    private static int frameIndex;
    private static int timeoutCount;
    /**
     * Timed server pings sent since the last server message. tick fails the connection once it
     * exceeds 2.
     */
    private static int idleTicks;
    private static long nowMillis;
    /**
     * Countdown for the phase handshake: set by setInputState, reduced by 3 each tick while
     * matchState is 1, -1 when off. Reaching zero ends the match as out of sync.
     */
    private static int syncDelay;
    /**
     * A quick-match search is in progress; pings then carry QM 1.
     */
    private static boolean waitingReply;
    public static String statusText;
    public static long lastRetryTick;
    public static long lastKeepAliveTick;
    public static long tickCount;
    /**
     * 1 after startJoinRoom or when a pairing starts; stats in a T message are read only at 0, and
     * short chat ids fall back to the Room channel at 1.
     */
    public static int roomMode;
    public static String versionKey;
    public static int versionNumber;
    public static boolean versionChanged;
    public static float latitude;
    public static boolean networkRequired = true;
    public static ComboEntry localPlayer = new ComboEntry();
    public static ComboEntry remotePlayer = new ComboEntry();
    public static ComboEntry player0 = new ComboEntry();
    public static ComboEntry player1 = new ComboEntry();
    /**
     * 0 no match, 1 phase handshake (both sides exchange phase bytes in player0Input and
     * player1Input), 2 frames running (set by resetReplay).
     */
    public static int matchState = 0;
    public static String clientVersion = "1.290";
    // the app's version as the menu shows it (the package's version name); clientVersion is the
    // data and protocol version (VER, replays, content updates)
    public static String version = clientVersion;
    public static int latestVersion = 0;
    public static int retryLimit = 5;
    public static String[] serverLines = new String[32];
    public static int serverLineCount = 0;
    // set by the lookup's thread once the server-info file is read (its server line may come before
    // the other lines); the next tick hands the lines to the menus
    private static volatile boolean serverInfoRead;
    /**
     * Ticks between server pings, picked again in 120..180 after each ping.
     */
    private static int retryDelay = 120;
    /**
     * ZZ means unknown. The geolocation lookup fills it only while it is still ZZ, and server
     * lines are matched against it.
     */
    public static String countryCode = "ZZ";
    public static String updateUrl = "";
    public static String forumUrl = "http://www.vendor.example/forums";
    public static String downloadUrl = "";
    public static String downloadVersion = clientVersion;
    /**
     * Version named by the login reply's UPDATE key: it becomes downloadVersion when the download
     * succeeds and is cleared when it fails.
     */
    private static String pendingVersion = "";
    public static String tournamentId = "";
    public static String tournamentName = "";
    public static int tournamentFlag = 0;
    public static int tournamentMaxPing = 400;
    /**
     * reliableQueue holds one request that is resent until the server ACKs it; unreliableQueue is
     * sent once on the next tick; uploadQueue builds an incoming raw transfer; controlQueue
     * carries pings and quit; receiveBuffer is reused for every datagram read, so each one must be
     * handled before the next receive.
     */
    private static Packet reliableQueue = new Packet(1300);
    private static Packet unreliableQueue = new Packet(1300);
    private static Packet uploadQueue = new Packet(16384);
    private static Packet controlQueue = new Packet(1300);
    private static Packet receiveBuffer = new Packet(1300);
    /**
     * Peers that frame datagrams go to, in slots 0..playerCount-1. getOrAddPlayer takes new entry
     * objects from freeSlotIndex downward, so the top of the array works as a pool that disconnect
     * rewinds to 15.
     */
    private static ComboEntry[] playerSlots = new ComboEntry[16];
    private static int freeSlotIndex = 15;
    public static int[] playerRatings = new int[64];
    /**
     * Per player, the last used frame's two input bytes in slots 0 and 1; slots 2 to 4 are only
     * ever zeroed, so readStoredInt returns those two bytes as a 16-bit value.
     */
    private static byte[][] inputHistory = new byte[2][5];
    /**
     * Per player, 5 bytes per frame: bytes 0 and 1 are the input's low and high byte, 2 is
     * localInputB, 3 is localInputA, and 4 is a nonzero present flag; 327680 bytes hold 65536
     * frames.
     */
    private static byte[][] inputBuffer = new byte[2][327680];
    private static byte[] sendBuffer = new byte[16384];
    /**
     * Phase data: byte 0 is the phase number, followed by key/value strings. player0Input is this
     * side's copy. player1Input is the copy last received from the opponent; a spectator fills
     * both from the two fighters.
     */
    public static Packet player0Input = new Packet(256);
    public static Packet player1Input = new Packet(256);
    public static CompressedBlock replayBlock = new CompressedBlock();
    private static String pendingCaptcha = "";
    private static String pendingRequest = "";
    private static String pendingResponse = "";
    public static String serverMessage = "";
    // state the menus keep here: the spectator's progress (0 waiting, 1 selecting, 2 watching),
    // the ready-screen tip, and values the lobby and result screens set and read
    public static int spectateState;
    public static int waitIcon;
    public static String tipTitle = "";
    public static String tipText = "";
    public static String searchText = "";
    public static String roomCode = "";
    public static String pendingChallenge;
    public static boolean syncPending;
    public static int syncLevel;
    public static int options;
    public static int rematches;
    public static boolean modernApi;

    /**
     * Reads four bytes of row i in little-endian order; since only bytes 0 and 1 are ever set,
     * bytes 0x34 and 0x12 give 0x1234.
     */
    public static int readStoredInt(int i) {
        return readLeInt(inputHistory[i], 0);
    }

    /**
     * Looks up key str in player i's phase data, with 0 as the default.
     */
    public static final int readInt(int i, String str) {
        return (i == 0 ? player0Input : player1Input).getInt(str, 0, 1);
    }

    /**
     * The & 0xFF masks stop each byte from being sign-extended; for example, bytes 01 00 00 80
     * give 0x80000001, a negative int.
     */
    public static int readLeInt(byte[] ab, int off) {
        return (ab[(off + 0)] & 0xFF) | (ab[(off + 1)] & 0xFF) << 8 | (ab[(off + 2)] & 0xFF) << 16
                | (ab[(off + 3)] & 0xFF) << 24;
    }

    /**
     * Counts the peers in playerSlots other than the local and remote player, and also stores them
     * in order when ce is given. Spectators (role below 0) always get 0. Calling with null first
     * gives the array size.
     */
    public static int collectEntries(ComboEntry[] ce) {
        int rc = 0;
        if (localPlayer.role >= 0) {
            for (int i = 0; i < playerCount; i++) {
                ComboEntry p = playerSlots[i];
                if ((p != localPlayer) && (p != remotePlayer)) {
                    if (ce != null)
                        ce[rc] = p;
                    rc++;
                }
            }
        }
        return rc;
    }

    /**
     * Runs on the lookup thread (job 0). It reads the server-info text into the server host,
     * update link and serverLines, then the geolocation. serverInfoRead is set between the two so
     * tick can use the first part early.
     */
    public static void fetchServerInfo() {
        String[] arr = new String[16];
        updateUrl = "";
        latestVersion = 0;
        serverHost = defaultHost;
        serverPort = 27878;
        try {
            InputStream is = new URL(SERVER_INFO_URL).openStream();
            serverLineCount = 0;
            // The loop starts with an empty line, which the length check skips, then reads until
            // readStreamLine returns null; lines of four characters or fewer are ignored.
            for (String line = ""; line != null; line = ScriptLoader.readStreamLine(is))
                if (line.length() > 4)
                    if (ScriptLoader.splitOnChar(arr, arr.length, line, '|') == 3) {
                        int i = parseVersion(arr[1]);
                        // A version above 1000 whose field 0 names an option this build has gives
                        // the latest release and its update link.
                        if ((i > 1000) && (GameEngine.hasOption(arr[0]))) {
                            latestVersion = i;
                            updateUrl = arr[2];
                        } else if (i < 0) {
                            if (localServer.length() > 0) {
                                serverHost = localServer;
                                connectStage = 2;
                                online = true;
                            } else {
                                line = arr[2];
                                // Otherwise the line is taken when field 2 has more than 10
                                // characters and field 1 is ZZ or contains countryCode as known so
                                // far, since the geolocation runs later. A later matching line
                                // replaces an earlier one. Only the part before ':' is used, and
                                // serverPort stays 27878.
                                if ((line.length() > 10)
                                        && ((arr[1].equals("ZZ")) || (arr[1].contains(countryCode)))) {
                                    ScriptLoader.splitOnChar(arr, 2, line, ':');
                                    serverHost = arr[0];
                                    ScriptLoader.logScriptError(new StringBuilder("Server:").append(serverHost).append(":")
                                            .append(serverPort).toString());
                                    connectStage = 2;
                                    online = true;
                                }
                            }
                        }
                    } else if (serverLineCount < serverLines.length) {
                        if ((!versionChanged) && (serverLines[serverLineCount] == null)) {
                            versionChanged = true;
                        } else if ((!versionChanged) && (serverLines[serverLineCount] != null))
                            versionChanged = !serverLines[serverLineCount].equals(line);

                        serverLines[(serverLineCount++)] = line;
                    }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            serverHost = defaultHost;
            serverPort = 27878;
            connectStage = 3;
        }
        // Set before the slower geolocation request, so tick can pass the lines to the menus
        // without waiting for it.
        serverInfoRead = true;
        try {
            // Reads one line of JSON from a geolocation service and splits it on commas and
            // colons, so only flat key:value pairs are understood.
            InputStream is = new URL(GEOIP_JSON_URL).openStream();
            String s = ScriptLoader.readStreamLine(is);
            is.close();
            if (s != null) {
                StringTokenizer stringtokenizer = new StringTokenizer(s, ",:");
                while (stringtokenizer.hasMoreTokens()) {
                    String key = stringtokenizer.nextToken();
                    // Tokens are taken in pairs. An odd count makes nextToken throw; the catch
                    // absorbs it and the values already parsed stay.
                    String val = stringtokenizer.nextToken();
                    // Only a quoted two-letter code passes: "US" with its quotes is 4 characters
                    // and gives US. A code already set (not ZZ) is kept.
                    if ((key.equals("\"country_code\"")) && (val.length() == 4) && (val.startsWith("\""))) {
                        if (countryCode.equals("ZZ"))
                            countryCode = val.substring(1, 3);
                    } else if (key.equals("\"latitude\"")) {
                        latitude = Float.parseFloat(val);
                    } else if (key.equals("\"longitude\""))
                        longitude = Float.parseFloat(val);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        ScriptLoader.logScriptError(new StringBuilder(countryCode).append("|LATEST VERSION:").append(latestVersion)
                .append(" URL:").append(updateUrl).toString());
    }

    /**
     * Starts the phase handshake: sets this side's phase byte and arms the sync countdown with i;
     * spectators get -1, so no countdown. With seqIncreased the keys after byte 0 are dropped. For
     * example, i = 300 lasts 100 ticks at 3 per tick unless the opponent's phase byte catches up
     * first.
     */
    public static final void setInputState(int localVar, int i, boolean seqIncreased) {
        matchState = 1;
        syncDelay = (localPlayer.role < 0 ? -1 : i);
        idleTicks = 0;
        player0Input.data[0] = ((byte) localVar);
        if (seqIncreased)
            player0Input.offset = 1;
    }

    public static final void sendIntCommand(int dpkgId, String str, int val) {
        sendCommand(dpkgId, str, String.valueOf(val));
    }

    /**
     * Sets the phase byte and appends a key and UTF-8 value after what player0Input already holds;
     * the whole block goes out in every frame datagram's type 33 record.
     */
    public static final void sendCommand(int dpkgId, String str, String val) {
        player0Input.data[0] = ((byte) dpkgId);
        player0Input.writeString(str);
        player0Input.writeUtf8String(val);
    }

    /**
     * Handles one datagram from the connection, chosen by byte 8: the frame tag 36 that beginFrame
     * writes, a raw chunk (35 at bytes 8 and 9), or a keyed message whose op string picks the
     * handler; anything else that fails readTrailer is logged as invalid.
     */
    private static final void handleMessage(Packet pkg) {
        if (pkg.data[8] == 36) {
            // Frame data arriving outside the frame loop, while this client waits as a spectator
            // (state 7) for a known match, means the fighters have started.
            if ((localPlayer.state == 7) && (player0.hash != 0) && (matchState == 0)) {
                matchState = 1;
                statusText = localize("Match started...");
            }
        } else if ((pkg.data[8] == 35) && (pkg.data[9] == 35)) {
            // raw file chunk: chunk offset at 10, chunk length at 14, data from 18
            if (uploadQueue.offset == 0)
                return;

            // A chunk is taken only after an M message with a RAW key has set up uploadQueue;
            // uploadQueue.offset points at that key's value in the stored message.
            int offset = pkg.readIntAt(10);
            int length = pkg.readIntAt(14);
            // In the stored message, a -3 byte goes just before the RAW value and the total length
            // goes into the value; the file bytes follow those four length bytes, so the finished
            // message carries the data inline.
            uploadQueue.data[(uploadQueue.offset - 1)] = -3;
            uploadQueue.writeIntAt(uploadQueue.offset, uploadLength);

            // Each chunk is stored at its own offset, but progress counts only the chunk that
            // starts exactly at uploadOffset; a chunk that arrives early is stored but must arrive
            // again to be counted.
            copyBytes(pkg.data, 18, uploadQueue.data, uploadQueue.offset + 4 + offset, length);

            if (offset == uploadOffset) {

                uploadOffset += length;
                // When all bytes are in, the built message is passed to MenuScreen, and offset 0
                // then marks that no transfer is in progress.
                if (uploadOffset == uploadLength) {
                    uploadQueue.size = (uploadQueue.offset + 4 + uploadLength);
                    uploadQueue.offset = 4;
                    MenuScreen.handleMessage(uploadQueue.readString(), uploadQueue, null);
                    uploadQueue.offset = 0;
                    statusText = null;
                } else {

                    // Example: 950 of 2000 bytes shows 47, since 95000 / 2000 = 47.5 is truncated.
                    statusText = new StringBuilder().append(localize("Downloading %"))
                            .append(uploadOffset * 100 / uploadLength).toString();
                }
            }
        } else if (pkg.readTrailer()) {
            String op = pkg.readString();

            // Ops in CSGWMNK are always logged; others only in debug mode.
            if (("CSGWMNK".contains(op)) || (ScriptLoader.debugMode))
                ScriptLoader.logScriptError(pkg.dump());

            // For ops not listed, the keyed fields are stored in a player entry: a C message
            // describes the opponent, all others describe this client.
            if (!"IWOmANM".contains(op)) {

                if (op.equals("C")) {

                    remotePlayer.read(pkg);

                } else
                    localPlayer.read(pkg);
            }

            if (op.equals("M")) {

                // HINT RESET drops the connection and HINT UP ends the outgoing upload; otherwise
                // a RAW key announces an incoming transfer of that many bytes.
                if (pkg.getString(HINT_FIELD, "").equals(HINT_RESET)) {

                    disconnect();

                } else if (pkg.getString(HINT_FIELD, "").equals("UP")) {
                    // the server has the whole upload: its chunks go out no more
                    uploadBuffer = null;
                } else {
                    int ix = pkg.findKey("RAW", 6);
                    if (ix > 0) {

                        // The whole received message is kept so the raw bytes can be placed into
                        // it; op is cleared so MenuScreen sees the message only once it is
                        // complete.
                        uploadQueue.copyFrom(receiveBuffer);
                        uploadQueue.offset = ix;
                        uploadLength = pkg.getInt("RAW", 0, 6);
                        uploadOffset = 0;
                        op = "";
                    }
                }
            } else if (op.equals("G")) {

                remotePlayer.read(pkg);
                remotePlayer.ready = false;
                localPlayer.ready = false;
                matchSlot = pkg.getInt("MID", -1, 6);
                matchId = pkg.getInt("MTCID", -1, 6);

                statusText = null;

                waitingReply = false;
                localPlayer.state = 5;
                // For a hosted match the opponent is reached through the server's address rather
                // than its own.
                if (pkg.getInt("HOSTED", 0, 6) != 0)

                    remotePlayer.address = connection.remoteAddress;
            } else if (op.equals("R")) {

                // READY, stored in localPlayer by the read above, has bit 0 for role 0 and bit 1
                // for role 1; for example, READY 1 with local role 1 marks only the opponent
                // ready.
                int ix = localPlayer.getInt("READY");
                if (localPlayer.role == 0) {
                    localPlayer.ready = ((ix & 0x1) != 0);
                    remotePlayer.ready = ((ix & 0x2) != 0);
                } else {
                    remotePlayer.ready = ((ix & 0x1) != 0);
                    localPlayer.ready = ((ix & 0x2) != 0);
                }
                statusText = null;
                waitingReply = false;
            } else if (op.equals("K")) {

                int userId = pkg.getInt("ADD", 0, 6);
                int flag = pkg.getInt("FLAGS", 0, 6);
                String name = pkg.getString("NAME", "");
                if ((name.length() == 0) || (name.equals(localPlayer.name))) {

                    sendPosition = 0;
                    player0Input.reset();
                    player1Input.reset();
                    syncDelay = -1;
                    // A nonzero ADD makes this client a spectator of player0 and player1: buffers
                    // are reset, the first 20 frames of both are flagged present, the two fighters
                    // become the only peers, and the role becomes -1.
                    if (userId != 0) {

                        resetRound();
                        for (int i = 0; i < 5; i++) {
                            inputHistory[0][i] = 0;
                            inputHistory[1][i] = 0;
                        }

                        for (int i = 0; i < 20; i++) {
                            inputBuffer[0][(i * 5 + 4)] = 1;
                            inputBuffer[1][(i * 5 + 4)] = 1;
                        }

                        player0.name = pkg.getString("NAME0", "");
                        player1.name = pkg.getString("NAME1", "");

                        player0.tag = (':' + player0.name + ':');
                        player1.tag = (':' + player1.name + ':');

                        player0.hash = pkg.getInt("H0", 0, 6);
                        player1.hash = pkg.getInt("H1", 0, 6);
                        // Each old address is passed to release before it is replaced.
                        release(player0.address);
                        release(player1.address);

                        player0.address = new InetSocketAddress(pkg.getString("IP0", "localhost"),
                                pkg.getInt("LPORT0", 0, 6));
                        player1.address = new InetSocketAddress(pkg.getString("IP1", "localhost"),
                                pkg.getInt("LPORT1", 0, 6));
                        playerCount = 2;
                        playerSlots[0] = player0;
                        playerSlots[1] = player1;
                        localPlayer.joinState = 1;
                        localPlayer.role = -1;
                    } else {
                        // ADD 0 returns this client to an ordinary player (role 0, no peers), and
                        // screen 36 opens if the menu was at screen 0.
                        if (MenuScreen.isScreen(0))
                            MenuScreen.enterScreen(36);
                        player0.hash = 0;
                        player1.hash = 0;

                        localPlayer.role = 0;
                        playerCount = 0;
                        freeSlotIndex = 15;
                    }
                    release(remotePlayer.address);
                    remotePlayer.address = null;
                    pendingState = 0;
                    matchState = 0;

                    statusText = (userId != 0 ? localize("Waiting both players to press ready...") : null);

                    // State 7 waits as a spectator; 6 is the player state.
                    localPlayer.state = (userId != 0 ? 7 : 6);
                } else if (userId == 0) {
                    // Another name with ADD 0 leaves: its slot is removed and the later slots
                    // shift down by one.
                    for (int i = 0; i < playerCount; i++)
                        if (playerSlots[i].name.equals(name)) {
                            playerCount -= 1;
                            for (; i < playerCount; i++)
                                playerSlots[i] = playerSlots[(i + 1)];

                            break;
                        }
                } else {
                    // Any other name joins or updates: pings of 9999 mean not measured yet, and
                    // freeSlot 0 restarts its ping probes.
                    String ip = pkg.getString("IP", "localhost");
                    int port = pkg.getInt("LPORT", 0, 6);

                    ComboEntry p = getOrAddPlayer(name);
                    p.freeSlot = 0;
                    p.hash = pkg.getInt("HASH", 0, 6);

                    release(p.address);
                    p.address = new InetSocketAddress(ip, port);

                    p.pingA = 9999;
                    p.pingB = 9999;
                    p.flags = flag;
                }
            } else if (op.equals("C")) {

                // C: the server paired this client with the opponent in the message. The local
                // role is the opposite of the opponent's, tournament fields return to defaults
                // when TRF is 0, match ids reset, and startGame makes the opponent the only peer.
                localPlayer.ready = false;
                remotePlayer.ready = false;
                remotePlayer.fetchInfo();
                remotePlayer.rank = remotePlayer.getInt("RANK");
                remotePlayer.tier = remotePlayer.getInt("TIER");
                localPlayer.role = (remotePlayer.role ^ 0x1);
                localPlayer.joinState = 1;

                tournamentFlag = remotePlayer.getInt("TRF", 0);
                if (tournamentFlag == 0) {
                    tournamentId = "";
                    tournamentName = "";
                    tournamentMaxPing = 400;
                } else {
                    tournamentName = remotePlayer.getString("TRN", "");
                    tournamentId = remotePlayer.getString("TRI", "");
                    tournamentMaxPing = remotePlayer.getInt("TRPNG", 400);
                }

                serverMessage = remotePlayer.getString("CMSG", "");

                matchHash = null;
                matchId = 0;
                matchSlot = 0;
                finishCode = 0;
                localPlayer.state = 3;

                waitingReply = false;

                statusText = null;
                startGame();
                // Cleared because startGame already tells MenuScreen with C.
                op = "";
            } else if (op.equals("N")) {

                // N with CANCEL (or with no HINT) goes back to lobby state 2; if an opponent
                // address was set, a sound plays and screen 11 opens. ACCEPT starts the game as C
                // does, without reading the opponent again.
                String hint = pkg.getString("HINT", "CANCEL");

                if (hint.equals("CANCEL")) {
                    localPlayer.ready = false;
                    remotePlayer.ready = false;

                    statusText = null;
                    waitingReply = false;
                    localPlayer.state = 2;

                    if (remotePlayer.address != null) {
                        remotePlayer.address = null;
                        ScriptLoader.playSound(29);
                        MenuScreen.enterScreen(11);
                    }
                    playerCount = 0;
                    freeSlotIndex = 15;
                    serverMessage = "";
                } else if (hint.equals("ACCEPT")) {

                    startGame();
                    op = "";
                }
            } else if (op.equals("S")) {

                // S: spectators go back to waiting (7) with no match; players go to state 6.
                statusText = null;
                waitingReply = false;

                if (localPlayer.role < 0) {
                    matchState = 0;
                    localPlayer.state = 7;
                } else
                    localPlayer.state = 6;
            } else if (op.equals("W")) {

                statusText = null;
                waitingReply = false;
            } else if (op.equals("T")) {

                // T with a NAME key is the login reply: HASH becomes this client's packet id,
                // state 2 means logged in, and an UPDATE newer than this build starts the update
                // download. Without NAME, and only in roomMode 0, T carries the player's stats; ix
                // keeps the old score so a rise can be submitted.
                int ix = localPlayer.score;
                if ((localPlayer.state != 7) && (!waitingReply))
                    statusText = null;
                if (pkg.getString("NAME", null) != null) {

                    localPlayer.hash = localPlayer.getInt("HASH");
                    localPlayer.fetchInfo();
                    localPlayer.resetCounter = 0;
                    localPlayer.state = 2;

                    pendingVersion = pkg.getString("UPDATE", "");
                    if (parseVersion(pendingVersion) > versionNumber)
                        startUpdateDownload(pkg.getString("UPATH",
                                String.format(DOWNLOAD_URL_PATTERN, new Object[]{
                                        pendingVersion
                                })));
                } else if (roomMode == 0) {

                    localPlayer.flagOne = localPlayer.getInt("F1");
                    localPlayer.score = localPlayer.getInt("SCORE");
                    localPlayer.wins = localPlayer.getInt("WINS");
                    localPlayer.losses = localPlayer.getInt("LOSES");
                    localPlayer.draws = localPlayer.getInt("DRAWS");
                    localPlayer.matches = localPlayer.getInt("MATCHES");
                    localPlayer.disconnects = localPlayer.getInt("DISCON");
                    localPlayer.rank = localPlayer.getInt("RANK");
                    localPlayer.tier = localPlayer.getInt("TIER");
                }

                // EXTRA is a comma list read into playerRatings, at most 64 values.
                ScriptLoader.parseIntCsv(localPlayer.getString("EXTRA", "0"), playerRatings, playerRatings.length);
                if (localPlayer.score > ix)
                    ScriptLoader.display.submitScore(0, localPlayer.score);
            } else if (op.equals("m")) {

                // m is a ping probe between peers: PLID is an id, AGE 0 a request and 1 a reply,
                // and PID the sender's send time in milliseconds.
                int userId = pkg.getInt("PLID", 0, 6);
                int flag = pkg.getInt("AGE", -1, 6);
                String ds1 = pkg.getString("PID", "");
                if ((userId == 0) || (flag < 0) || (ds1.length() == 0))
                    return;

                // ix is the sender's id from the first four bytes of the datagram.
                int ix = pkg.readIntAt(0);

                // b2 tells whether the datagram came through the server's address rather than
                // directly from the peer.
                boolean b2 = pkg.remoteAddress.equals(connection.remoteAddress);
                if (flag != 1) {
                    // echo the ping back to its sender
                    pkg.startPacket("m", 0L);
                    pkg.writeKeyString("AGE", "1");
                    pkg.writeKeyInt("PLID", ix);
                    pkg.writeKeyString("PID", ds1);
                    pkg.send(connection, pkg.remoteAddress, localPlayer.hash, 0L, 0);
                    // A direct request from the opponent shows its address works, so the
                    // opponent's address is set to it.
                    if ((!b2) && (remotePlayer.hash == ix))
                        remotePlayer.address = pkg.remoteAddress;
                } else {

                    ComboEntry p = findPlayerByOwner(ix);
                    // Round-trip time from the returned PID. Each new sample counts 11/16 and the
                    // old value 5/16; for example, old 100 and new 200 give 2700 / 16 = 168. While
                    // the value is still 9999, the sample is taken as is.
                    int ms = (int) (System.currentTimeMillis() - Long.parseLong(pkg.getString("PID", "-1")));
                    if (p == null) {
                        ScriptLoader.logScriptError(new StringBuilder("I sent this ping to ").append(userId)
                                .append(" What????").toString());
                    } else if (b2)
                        p.pingB = (p.pingB < 9999 ? (ms * 11 + p.pingB * 5) / 16 : ms);
                    else
                        p.pingA = (p.pingA < 9999 ? (ms * 11 + p.pingA * 5) / 16 : ms);
                }
            } else if (!op.equals("A")) {

                // Unknown ops other than A are logged and not passed on.
                op = "";
                ScriptLoader.logScriptError(new StringBuilder("UNKOWN MSG FROM SERVER:").append(pkg.dump()).toString());
            }

            if (op.length() > 0)
                MenuScreen.handleMessage(op, pkg, "");

            // Any valid message counts as a server reply for the idle check.
            idleTicks = 0;

            // An ACK at or after the pending reliable packet's timestamp confirms it and frees
            // reliableQueue for the next request.
            String ds2 = pkg.getString("ACK", null);
            if ((ds2 != null) && (reliableQueue.offset != 0) && (reliableQueue.timestamp <= Long.parseLong(ds2)))

                reliableQueue.offset = 0;

            // A packet with a nonzero timestamp needs an ACK, which is built in pkg itself.
            if (pkg.timestamp != 0L) {

                pkg.startPacket(".", 0L);
                pkg.writeKeyString("ACK", String.valueOf(pkg.timestamp));
                pkg.send(connection, localPlayer.hash, 0L, 0);
            }

            if (pkg.getString("QUIT", "").equals("OK")) {

                ScriptLoader.logScriptError("CONNECTION ENDED BY SERVER");
                disconnect();
            }
        } else
            ScriptLoader.logScriptError(new StringBuilder("INVALID PACKET: ").append(pkg.dump()).toString());
    }

    /**
     * Starts pkg with op and writes the identity and device fields shared by the login (l) and the
     * info request (i); the password is left out while GameEngine.paused is set. For LL with
     * longitude 0 and latitude 0: 180 * 1024 / 360 = 512, plus (90 * 512 / 180) * 1024 = 262144,
     * gives 262656.
     */
    private static final void writeLoginFields(Packet pkg, String op) {
        localPlayer.accessKey = GameState.session.accessKey;
        pkg.startPacket(op, 0L);
        pkg.writeKeyString("NAME", localPlayer.name);
        if (!GameEngine.paused)
            pkg.writeKeyString("PWD", localPlayer.password);

        if (localPlayer.uuid.length() > 0)
            pkg.writeKeyString("UUID", localPlayer.uuid);

        if (localPlayer.region >= 0)
            pkg.writeKeyInt("REGION", localPlayer.region);

        pkg.writeKeyInt("SYS", localPlayer.sys);
        pkg.writeKeyString("MODE", String.valueOf(roomMode));
        pkg.writeKeyString("ACC", localPlayer.accessKey);
        pkg.writeKeyString("VER", versionKey);
        pkg.writeKeyString("DEV", ScriptLoader.display.getPlatformName());

        String s = GameEngine.optionFlags;
        // DEVFLG gets a trailing 1 when the session's deviceFlag is above 0.
        pkg.writeKeyString("DEVFLG", GameState.session.deviceFlag > 0 ? new StringBuilder(s).append("1").toString() : s);

        pkg.writeKeyString("KUNI", countryCode);
        pkg.writeKeyString("LOCALE", GameEngine.languageCode);
        pkg.writeKeyString("LOCIP", localAddress);
        pkg.writeKeyString("LOCPORT", String.valueOf(localPort));

        // coarse location packed into a single grid cell number
        pkg.writeKeyString("LL", String
                .valueOf((int) (longitude + 180.0F) * 1024 / 360 + (int) (latitude + 90.0F) * 512 / 180 * 1024));
    }

    /**
     * Fills both players' buffers from the start with the first frames bytes of the stream, player
     * 0 first; a short stream throws, the error is ignored, and what was read stays.
     */
    public static void readReplayStreams(InputStream in, int frames) {
        try {
            new DataInputStream(in).readFully(inputBuffer[0], 0, frames);
            new DataInputStream(in).readFully(inputBuffer[1], 0, frames);
        } catch (Exception exception) {
        }
    }

    /**
     * Writes the used part of both buffers (frameIndex records of 5 bytes), player 0 first; write
     * errors are ignored.
     */
    public static void writeReplayStreams(OutputStream out) {
        try {
            out.write(inputBuffer[0], 0, frameIndex * 5);
            out.write(inputBuffer[1], 0, frameIndex * 5);
        } catch (Exception exception) {
        }
    }

    /**
     * Sets key str in the phase data to val. size is cut to offset so the lookup sees only keys
     * written so far. For an existing key, offset moves back to just before its value and writing
     * starts again there, so what followed is no longer sent; a new key is appended.
     */
    public static void appendInput(String str, int val) {
        player0Input.size = player0Input.offset;
        int ix = player0Input.findKey(str, 1);
        if (ix < 0) {
            player0Input.writeString(str);
        } else {
            Packet localPacket = player0Input;
            ix -= 1;
            localPacket.offset = ix;
        }
        player0Input.writeString(String.valueOf(val));
    }

    /**
     * Queues an upload. The next connect sends an i request with LPARAM UP|type and the RAW size,
     * and tick then sends content's bytes up to its old offset. Setting the hash to zero holds
     * chunks back until sendConnectRequest sets a nonzero one, and the first chunk also waits 250
     * ms.
     */
    public static void startUpload(String str1, String filename, Packet content, char type) {
        pendingName = str1;
        pendingPassword = filename;
        pendingRequest = new StringBuilder("UP|").append(String.valueOf(type)).toString();
        uploadBuffer = content;
        uploadBuffer.size = uploadBuffer.offset;
        uploadBuffer.offset = 0;
        uploadBuffer.deadline = (nowMillis + 250L);
        localPlayer.uploadRetries = 0;
        localPlayer.hash = 0;
        statusText = localize("Uploading...");
    }

    /**
     * Like the other start methods, this only stores what the next tick's connect sends, here
     * LPARAM ROOMC|param.
     */
    public static void startCreateRoom(String str1, String str2, String param) {
        pendingName = str1;
        pendingPassword = str2;
        pendingRequest = new StringBuilder("ROOMC|").append(param).toString();
        pendingRoomTag = "";
        statusText = localize("Creating Room...");
    }

    public static void startDownload(String name, String password, String remoteCmd, char type) {
        pendingName = name;
        pendingPassword = password;
        pendingRequest = new StringBuilder("DOWN|").append(String.valueOf(type)).append(";").append(remoteCmd)
                .toString();
        statusText = localize("Downloading...");
    }

    /**
     * roomMode 1 makes the login carry ROOM as "tag:pass" along with F1.
     */
    public static void startJoinRoom(String str1, String str2, String str3, String pass) {
        pendingName = str1;
        pendingPassword = str2;
        accessFlags = 0;
        pendingRequest = "";
        pendingRoomTag = new StringBuilder(String.valueOf(str3)).append(":").append(pass).toString();
        roomMode = 1;
    }

    /**
     * A plain login; flag sends UFLAGS 1.
     */
    public static void connect(String str1, String password, boolean flag) {
        pendingName = str1;
        pendingPassword = password;
        accessFlags = (flag ? 1 : 0);
        pendingRequest = "";
    }

    /**
     * Sent only in lobby state 2, or in state 3 with a known opponent address; an empty name sends
     * g with no fields.
     */
    public static void sendAction(String name, boolean isPressed) {
        if (((remotePlayer.address != null) && (localPlayer.state == 3)) || (localPlayer.state == 2)) {

            unreliableQueue.startPacket("g", 0L);
            if (name.length() > 0) {
                unreliableQueue.writeKeyString("OP", name);
                unreliableQueue.writeKeyString("ACT", isPressed ? "1" : "0");
            }
        }
    }

    /**
     * Example: 0x12345678 is stored as bytes 78 56 34 12.
     */
    public static void writeLeInt(byte[] ab, int off, int val) {
        ab[(off + 0)] = ((byte) (val >> 0 & 0xFF));
        ab[(off + 1)] = ((byte) (val >> 8 & 0xFF));
        ab[(off + 2)] = ((byte) (val >> 16 & 0xFF));
        ab[(off + 3)] = ((byte) (val >> 24 & 0xFF));
    }

    private static void copyBytes(byte[] ab1, int pOff, byte[] ab2, int dOfs, int len) {
        System.arraycopy(ab1, pOff, ab2, dOfs, len);
    }

    /**
     * Queues the match result on the reliable queue and leaves the match. A result of 4 within
     * 1200 ticks of markReplayStart becomes 2, and bit 16 marks a desync; for example, 4 sent 500
     * ticks after the start with outOfSync set goes out as 18. Always returns true.
     */
    public static boolean reportResult(int res, int score) {
        reliableQueue.startPacket("s", 0L);

        if ((res == 4) && (tickCount - lastFrameTime < 1200L)) {
            res = 2;
        }

        if (outOfSync != 0) {
            res |= 16;
        }

        reliableQueue.writeKeyInt("MTCID", matchId);
        reliableQueue.writeKeyInt("RES", res);
        reliableQueue.writeKeyInt("PNTS", score);

        remotePlayer.address = null;
        playerCount = 0;
        freeSlotIndex = 15;
        matchState = 0;
        statusText = null;

        return true;
    }

    /**
     * Starts the phase handshake and resets buffers and queues. A network match needs no match
     * running and a known opponent address; a replay always starts. Returns false when refused,
     * and clearing reliableQueue drops any request not yet acknowledged.
     */
    public static final boolean startMatch(int role, boolean isReplay) {
        boolean b = true;
        if (((matchState != 0) || (remotePlayer.address == null)) && (!isReplay)) {
            b = false;
        } else {
            matchState = 1;
            resetRound();
            replayMode = isReplay;
            sendPosition = 0;
            for (int i = 0; i < 5; i++) {
                inputHistory[0][i] = 0;
                inputHistory[1][i] = 0;
            }
            player0Input.reset();
            player1Input.reset();
            syncDelay = -1;
            reliableQueue.offset = 0;
            unreliableQueue.offset = 0;
            matchHash = null;
            uploadBuffer = null;
            lastFrameTime = 0L;
            statusText = null;
            BattleEngine.start(role);
        }
        return b;
    }

    /**
     * Text is cut to 50 characters before template expansion, and a muted target only gets a local
     * notice. Chat to the current opponent during a match, outside rooms, goes in the next frame
     * datagram as a type 67 record; other chat goes through the server as c. Always returns true.
     */
    public static final boolean sendChat(String msgId, String chat) {
        boolean b = true;
        if ((localPlayer.muted.contains(':' + msgId + ':')) && (roomMode == 0)) {

            GameState.showMessage(localPlayer.name, msgId, localPlayer.name,
                    localize("User muted. Unmute to send and receive messages."));
        } else {

            chat = ScriptLoader.expandTemplate(chat.length() > 50 ? chat.substring(0, 50) : chat);
            if ((msgId.equals(remotePlayer.name)) && (matchState > 0) && (roomMode == 0)) {
                pendingChatText = ScriptLoader.expandTemplate(chat);
                GameState.showMessage(localPlayer.name, remotePlayer.name, localPlayer.name, chat);
            } else {

                String curMsgId;
                // Ids shorter than 4 characters mean the shared channel: Room in roomMode 1,
                // Common otherwise.
                if (msgId.length() < 4) {
                    if (roomMode == 1) {
                        curMsgId = "Room";
                    } else
                        curMsgId = "Common";
                } else
                    curMsgId = msgId;

                unreliableQueue.startPacket("c", 0L);
                unreliableQueue.writeKeyString("MSGID", curMsgId);
                unreliableQueue.writeString("CHAT");
                unreliableQueue.writeUtf8String(chat);

                GameState.showMessage(localPlayer.name, curMsgId, localPlayer.name, chat);

                GameState.lastChatChannel = curMsgId;
            }

        }
        return b;
    }

    /**
     * Returns false if not connected, after a failure dialog when networkRequired is set;
     * otherwise queues k on the reliable queue.
     */
    public static boolean requestAddPlayer(String val, boolean flag, int mode) {
        boolean b;
        if (!requireNetwork())
            b = false;
        else {
            reliableQueue.startPacket("k", 0L);
            reliableQueue.writeKeyString("OP", val);
            reliableQueue.writeKeyString("ADD", flag ? "1" : "0");
            reliableQueue.writeKeyInt("FLAGS", mode);
            statusText = localize("Requesting...");
            b = true;
        }
        return b;
    }

    /**
     * Byte 3 + bytePosition of player i's current frame record: 0 reads the localInputA byte and
     * -1 the localInputB byte.
     */
    public static byte inputAt(int i, int bytePosition) {
        return inputBuffer[i][(frameIndex * 5 + 3 + bytePosition)];
    }

    /**
     * Runs once per game frame and returns 0 when no game frame should run, 1 to hold the current
     * frame, and 2 to run a frame (also returned throughout the phase handshake); localInput is
     * this client's 16-bit input for the frame being scheduled.
     */
    public static int tick(int localInput) {
        int rc = 0;

        tickCount += 1L;
        nowMillis = System.currentTimeMillis();
        // The lookup thread only sets the flag; the menus load the lines here on the game thread.
        if (serverInfoRead) {
            serverInfoRead = false;
            MenuScreen.loadConfig(true);
        }

        // While an update downloads (stage 1) nothing else runs. Stages -1 and 2 are the thread's
        // results: failure drops the pending version, and success records it, refreshes versionKey
        // and versionNumber, and asks for a restart.
        switch (downloadStage) {
            case -1:
                downloadStage = 0;
                statusText = null;
                if (pendingVersion.length() > 1) {
                    downloadVersion = "";
                    pendingVersion = "";
                }
                break;
            case 1:
                return 0;
            case 0:
                break;
            case 2:
                downloadStage = 0;
                statusText = null;
                if (pendingVersion.length() > 1) {
                    downloadVersion = pendingVersion;
                    pendingVersion = "";

                    versionKey = clientVersion.replace(".", "");
                    versionNumber = parseVersion(clientVersion);
                    GameState.startDialog(localize("UPDATE SUCCESSFUL!\rPLEASE RESTART THE GAME."), 500, 16);
                }
        }

        // A requested disconnect first tells the server with q.
        if (disconnectRequested) {

            pendingRequest = "";

            if (connection != null) {

                controlQueue.startPacket("q", 0L);
                controlQueue.send(connection, localPlayer.hash, 0L, 0);
            }

            disconnect();
            disconnectRequested = false;
            return 0;
        }

        // A pending name means a connect is wanted. Until the server is located (stage 2) or its
        // lookup has failed (3), the first tick starts the lookup thread, with downloadStage 0 so
        // its job is the lookup, and later ticks wait.
        if (pendingName != null) {
            replayMode = false;
            if (connectStage < 2) {
                if (connectStage == 0) {
                    statusText = localize("Locating Game Server...");
                    connectStage = 1;
                    downloadStage = 0;
                    new Thread(new GameClient()).start();
                }
                return 0;
            }

            if ((statusText != null) && (statusText.equals(localize("Locating Game Server..."))))
                statusText = null;

            sendConnectRequest();
        }

        if (replayMode) {

            // The settings store reports the pairing: a negative value is an error (dialog,
            // abort), 1 shows its progress text, 0 clears it, and any other value starts the match
            // once as localPlayer.role.
            int lastFrame = GameEngine.settingsStore.getState();
            if (lastFrame < 0) {
                GameState.startDialog(localize(GameEngine.settingsStore.getStateText()), 10, 0);
                ScriptLoader.playSound(29);
                abortMatch();
                return 0;
            }

            if (lastFrame == 1) {
                statusText = localize(GameEngine.settingsStore.getStateText());
                if (statusText.contains("%s"))
                    statusText = statusText.replace("%s", GameEngine.settingsStore.getStateParam());
                return 0;
            }

            if (lastFrame == 0) {
                statusText = null;
                return 0;
            }

            if (matchState == 0) {

                roomMode = 1;
                startMatch(localPlayer.role, true);
                return 2;
            }

        } else {

            if (connection == null) {
                return 0;
            }
            // Once logged in, peers are probed every 45 ticks and the server is pinged every 120
            // to 180 ticks. If more than two timed pings got no reply, the connection fails.
            if (localPlayer.state >= 2) {

                if ((int) (tickCount - lastKeepAliveTick) > 45L) {
                    sendPingsToPlayers();
                    lastKeepAliveTick = tickCount;
                }

                if ((int) (tickCount - lastRetryTick) > retryDelay) {
                    if (idleTicks > 2) {
                        failConnection(localize("Server Connection Error."));
                        return 0;
                    }
                    retryDelay = ScriptLoader.randomRangeAlt(120, 180);
                    sendPing();
                    lastRetryTick = tickCount;
                }

            }

            // The first send stamps the reliable packet with nowMillis and a 2000 ms window. Later
            // ticks resend the same bytes each time the deadline passes, pushing it 1500 ms
            // further, and the fourth resend fails the connection.
            if (reliableQueue.offset != 0) {
                if (reliableQueue.timestamp == 0L) {

                    reliableQueue.send(connection, localPlayer.hash, nowMillis, 2000);
                    timeoutCount = 0;
                } else if (nowMillis > reliableQueue.deadline) {
                    reliableQueue.deadline += 1500L;
                    connection.send(reliableQueue.data, reliableQueue.size);

                    if (++timeoutCount > 3) {
                        failConnection(localize("Server Connection Error."));
                    }
                }
            }

            // failConnection above may have closed the connection.
            if (connection == null) {
                return 0;
            }
            if (unreliableQueue.offset != 0) {
                unreliableQueue.send(connection, localPlayer.hash, 0L, 0);
                unreliableQueue.offset = 0;
            }

            // Each chunk is a raw datagram: this client's hash, -1, the two 35 bytes, the chunk
            // offset and length, then up to 950 bytes, one every 500 ms; 2000 bytes go as 950, 950
            // and 100. After the last chunk the upload starts over, and a third full pass without
            // the server's UP hint gives up with an error.
            if ((uploadBuffer != null) && (localPlayer.hash != 0) && (uploadBuffer.deadline < nowMillis)) {
                // send the next raw chunk of the pending upload
                Packet pkg = uploadBuffer;
                int diff = Math.min(pkg.size - pkg.offset, 950);

                unreliableQueue.writeIntAt(0, localPlayer.hash);
                unreliableQueue.writeIntAt(4, -1);
                unreliableQueue.data[8] = 35;
                unreliableQueue.data[9] = 35;

                unreliableQueue.writeIntAt(10, pkg.offset);
                unreliableQueue.writeIntAt(14, diff);
                System.arraycopy(pkg.data, pkg.offset, unreliableQueue.data, 18, diff);
                connection.send(unreliableQueue.data, diff + 18);

                uploadBuffer.deadline = (nowMillis + 500L);
                pkg.offset = (diff + pkg.offset);
                statusText = localize("Uploading...");

                if (pkg.offset == pkg.size) {
                    pkg.offset = 0;
                    localPlayer.uploadRetries += 1;
                    if (localPlayer.uploadRetries > 2) {
                        uploadBuffer = null;
                        localPlayer.uploadRetries = 0;
                        statusText = null;
                        GameState.startDialog(localize("Server Connection Error."), 30, 0);
                    }
                }

            }

            // Outside a match every waiting datagram goes to handleMessage.
            if (matchState == 0) {
                while ((connection != null) && (connection.receive(receiveBuffer)))
                    handleMessage(receiveBuffer);

                return 0;
            }

        }

        // Frame exchange for a network match or replay: the header is written, then incoming frame
        // records are merged before this tick's records are added.
        beginFrame();
        int incoming = processIncoming();

        if (matchState == 0) {
            rc = 0;
        } else {
            if ((incoming != 0) || (GameState.message != null)) {

                waitTicks = 0;
                if (localPlayer.state != 7) {
                    statusText = null;
                }
            } else {

                // After 60 ticks without frame data, the status names who is being waited for.
                if (waitTicks > 60) {

                    statusText = localPlayer.role < 0 ? localize("WAITING OTHER PLAYERS")
                            : String.format(localize("WAITING PLAYER %d"),
                                    new Object[]{Integer.valueOf(remotePlayer.role + 1)});
                }

                waitTicks += 1;
            }

            // Every frame datagram repeats this side's phase data as a type 33 record with a
            // one-byte length, which the 256-byte player0Input keeps in range. The host (role 0)
            // also sends its frame delay as a type 69 record.
            writeByte(33);
            writeByte(player0Input.offset);
            appendSendBuffer(player0Input.data, 0, player0Input.offset);
            if (localPlayer.role == 0) {

                writeByte(69);
                writeByte(1);
                writeByte(syncFrame);
            }

            if (matchState == 1) {
                // Phase handshake: players send every tick and run the countdown, while spectators
                // only listen.
                if (localPlayer.role < 0) {
                    rc = 2;
                } else {
                    if (syncDelay > 0) {
                        syncDelay -= 3;
                        if (syncDelay <= 0) {
                            writeByte(126);
                            writeByte(0);
                            flushPlayerPackets();
                            outOfSync = 1;
                            BattleEngine.showBanner(localize("GAME OUT OF SYNC"));
                            matchState = 0;
                            syncDelay = -1;
                            return 0;
                        }
                    }
                    flushPlayerPackets();
                    rc = 2;
                }
            } else if (waitFrames > 0) {

                waitFrames -= 1;
                rc = 1;
            } else {

                if (outOfSync == 1) {
                    outOfSync = 2;
                    BattleEngine.showTextBanner(localize("GAME OUT OF SYNC"), 0);
                }

                // While loading, peers still get this tick's data but the frame is held.
                if (ScriptLoader.pollLoading(false) > 0) {

                    flushPlayerPackets();

                    return 1;
                }

                boolean dataEmpty;

                if (localPlayer.role >= 0) {

                    // A player advances only when the opponent's record for frameIndex is present.
                    // Its own input is written syncFrame frames ahead, once, so a later tick
                    // cannot overwrite it; for example, frameIndex 10 and syncFrame 2 write at
                    // byte 60.
                    if (inputBuffer[remotePlayer.role][(frameIndex * 5 + 4)] == 0) {
                        dataEmpty = true;
                    } else {
                        dataEmpty = false;
                    }

                    int idx1 = (frameIndex + syncFrame) * 5;

                    byte[] buf = inputBuffer[localPlayer.role];
                    if (buf[(idx1 + 4)] == 0) {
                        buf[(idx1 + 0)] = ((byte) (localInput & 0xFF));
                        buf[(idx1 + 1)] = ((byte) (localInput >> 8 & 0xFF));
                        buf[(idx1 + 4)] = 1;
                    }

                    // The match hash is taken once, when the first opponent input is present, with
                    // the delay stored in byte 11 of replayBlock's buffer.
                    if ((!dataEmpty) && (matchHash == null)) {
                        replayBlock.buffer[11] = ((byte) syncFrame);
                        matchHash = ScriptLoader.toHex(replayBlock.buffer, 16);
                    }

                    // resend up to the last 100 frames of own input in chunks of 50 frames
                    for (int i3 = Math.min(idx1, 500); i3 > 0; i3 -= 250) {

                        // Each chunk is a type 36 record: a length byte of i4 + 4 (at most 254),
                        // the first frame number, then i4 bytes. For example, idx1 = 1000 sends
                        // frames 150 to 199, then 100 to 149.
                        int i4 = Math.min(i3, 250);
                        writeByte(36);
                        writeByte(i4 + 4);
                        writeInt((idx1 - i4) / 5);
                        appendSendBuffer(buf, idx1 - i4, i4);
                        idx1 -= i4;
                    }

                    flushPlayerPackets();
                } else {
                    // A spectator needs both fighters' records for the frame.
                    dataEmpty = (inputBuffer[0][(frameIndex * 5 + 4)] == 0)
                            || (inputBuffer[1][(frameIndex * 5 + 4)] == 0);
                }

                int idx1;
                if (dataEmpty) {
                    rc = 1;
                } else {

                    // Using the frame: the caller's localInputA and localInputB go into bytes 3
                    // and 2 of the local record, and both players' two input bytes are kept in
                    // inputHistory for readStoredInt.
                    idx1 = frameIndex * 5;

                    if (localPlayer.role >= 0) {
                        inputBuffer[localPlayer.role][(idx1 + 3)] = ((byte) localInputA);
                        inputBuffer[localPlayer.role][(idx1 + 2)] = ((byte) localInputB);
                    }

                    inputHistory[0][0] = inputBuffer[0][(idx1 + 0)];
                    inputHistory[0][1] = inputBuffer[0][(idx1 + 1)];
                    inputHistory[1][0] = inputBuffer[1][(idx1 + 0)];
                    inputHistory[1][1] = inputBuffer[1][(idx1 + 1)];
                    frameIndex += 1;
                    rc = 2;
                }
            }
        }
        return rc;
    }


    /**
     * UTF-8 value of pkgKey in player i's phase data, or empty when the key is absent.
     */
    public static final String readString(int i, String pkgKey) {
        Packet pkg;
        if (i == 0) {
            pkg = player0Input;
        } else {
            pkg = player1Input;
        }

        int offset = pkg.findKey(pkgKey, 1);

        return offset < 0 ? "" : Packet.readUtf8(pkg.data, offset, Packet.valueLength);
    }

    /**
     * Makes the opponent the only peer, using the IP, LPORT and HASH fields from the server's C
     * message, with pings not measured. It shows the optional MSG with PARAM in place of %s and
     * %d, resets the frame delay to 2, and tells MenuScreen with C.
     */
    public static void startGame() {

        String key = remotePlayer.getString("IP");
        int port = remotePlayer.getInt("LPORT", 0);

        playerCount = 1;
        playerSlots[0] = remotePlayer;

        remotePlayer.freeSlot = 0;
        remotePlayer.hash = remotePlayer.getInt("HASH");
        remotePlayer.address = new InetSocketAddress(key, port);
        remotePlayer.pingA = 9999;
        remotePlayer.pingB = 9999;
        String st = remotePlayer.getString("MSG", "");

        if (st.length() > 1) {
            String param = remotePlayer.getString("PARAM", "");
            GameState.startDialog(localize(st.replace("%s", param).replace("%d", param)), 500, 0);
        }
        ScriptLoader.logScriptError(new StringBuilder("DEVFLAGS:").append(localPlayer.deviceFlag)
                .append(remotePlayer.deviceFlag).toString());
        ScriptLoader.display.setFrameRateMode(0);
        statusText = null;

        syncFrame = 2;
        MenuScreen.handleMessage("C", null, "");
    }

    /**
     * Requests over 100 characters are deflated and Base64 encoded; shorter ones are sent as
     * given.
     */
    public static void startConnect(String str1, String pass, String nlData) {
        pendingName = str1;
        pendingPassword = pass;
        pendingRoomTag = "";
        if (nlData.length() > 100) {
            byte[] ab = nlData.getBytes();
            byte[] ab2 = CompressedBlock.deflate(ab, 0, ab.length, 0);

            pendingRequest = new String(Base64.encodeBytes(ab2));
        } else
            pendingRequest = nlData;
    }

    private static void appendSendBuffer(byte[] ab, int pOff, int len) {
        GameState.copyBytes(ab, pOff, sendBuffer, sendPosition, len);

        sendPosition = (sendPosition + len);
    }

    /**
     * Raises the input delay to delay, kept within 2..20, and never lowers it. The new local
     * frames are flagged present with zero input, so tick does not write into them. For example,
     * syncFrame 2, delay 5 and frameIndex 0 flag frames 3, 4 and 5 and return 5.
     */
    public static int setFrameCount(int delay) {
        int fc = delay >= 2 ? delay : 2;
        fc = fc > 20 ? 20 : fc;

        int idx2 = (frameIndex + syncFrame) * 5;
        byte[] buf = inputBuffer[localPlayer.role];
        idx2 += 5;
        for (int i = syncFrame; i < fc; i++) {
            buf[(idx2 + 4)] = 1;
            syncFrame += 1;
            idx2 += 5;
        }
        return syncFrame;
    }

    /**
     * Returns the local file name for url. An existing file whose first byte reads above 0, or a
     * bundled asset, is used as it is; otherwise the file is downloaded. On any failure it returns
     * empty and leaves the file truncated to empty.
     */
    public static String cacheDownload(String url) {
        String filename = ScriptLoader.baseName(url);
        try {

            InputStream fis = ScriptLoader.display.openFile(filename);
            if (fis != null) {
                if (fis.read() > 0) {
                    fis.close();
                    return filename;
                }
                fis.close();
            }

            InputStream is = ScriptLoader.display.openAsset(filename);
            if (is != null) {
                is.close();
                return filename;
            }
        } catch (Exception exception) {
        }

        OutputStream os = ScriptLoader.display.openOutput(filename, false);
        if (os == null)

            filename = "";
        else {

            byte[] ab = new byte[1024];
            try {

                InputStream is = new URL(url).openStream();
                for (int i = is.read(ab); i > 0; i = is.read(ab))

                    os.write(ab, 0, i);

                is.close();
            } catch (Exception exception1) {
                exception1.printStackTrace();
                filename = "";
            }
            try {

                os.close();
                // a download cut short is left empty, which the check above takes as not cached
                if (filename.length() == 0)
                    ScriptLoader.display.openOutput(ScriptLoader.baseName(url), false).close();
            } catch (Exception localException1) {
            }
        }
        return filename;
    }

    /**
     * Ends any match or search at once and leaves the disconnect to the next tick, which sends q
     * first. A lookup still at stage 1 goes back to 0 along with the pending connect, and setting
     * downloadStage to 0 stops a running update download at its next zip entry.
     */
    public static void resetMatch() {

        disconnectRequested = true;

        statusText = null;
        waitingReply = false;
        matchState = 0;
        downloadStage = 0;
        uploadBuffer = null;

        if (connectStage == 1) {
            connectStage = 0;
            pendingName = null;
        }

        replayMode = false;

        ScriptLoader.display.setFrameRateMode(GameState.session.deviceFlag);
        GameEngine.settingsStore.clear();
        System.gc();
    }

    public static void connectWithCaptcha(String str1, String pass, String captcha) {
        pendingName = str1;
        pendingPassword = pass;
        pendingCaptcha = captcha;
        pendingRequest = "";
    }

    /**
     * Returns the request last sent by sendConnectRequest and clears it, so each request is
     * returned only once.
     */
    public static String takePendingResponse() {
        String str = pendingResponse;
        pendingResponse = "";
        return str;
    }

    /**
     * downloadStage must be 1 before the thread is made, because the thread reads its job from it
     * when constructed.
     */
    public static void startUpdateDownload(String url) {
        downloadUrl = url;

        statusText = localize("Downloading...");
        downloadStage = 1;
        new Thread(new GameClient()).start();
        disconnect();
    }

    /**
     * The settings store is started as the first side for role 0; on success the match waits for
     * the pairing that tick reports.
     */
    public static boolean startPairing(int role) {
        boolean sessionStarted = true;
        if (GameEngine.settingsStore.begin(role == 0)) {

            replayMode = true;
            matchState = 0;
            localPlayer.role = role;
            remotePlayer.role = (role ^ 0x1);

            statusText = localize("Pairing...");
        } else {
            sessionStarted = false;
        }
        return sessionStarted;
    }

    private static ComboEntry findPlayerByOwner(int ownerId) {
        for (int i = 0; i < playerCount; i++) {
            ComboEntry e = playerSlots[i];

            if (e.hash == ownerId)
                return e;
        }

        return null;
    }

    public static void sendRefresh() {
        if (connection != null)
            unreliableQueue.startPacket("r", 0L);
    }

    public static boolean sendChallenge(String param) {
        boolean success;
        if (!requireNetwork())
            success = false;
        else {
            reliableQueue.startPacket("h", 0L);
            reliableQueue.writeKeyString("OP", param);
            statusText = localize("Challenging %s").replace("%s", param);
            success = true;
        }
        return success;
    }

    public static void acceptMatch() {
        if (connection == null) {
            MenuScreen.enterScreen(15);
        } else {
            unreliableQueue.startPacket("n", 0L);
            unreliableQueue.writeKeyString("HINT", "ACCEPT");
        }
    }

    private static void writeByte(int val) {
        sendBuffer[(sendPosition++)] = ((byte) val);
    }

    /**
     * HINT is CANCEL when an opponent address is set and NO otherwise. With no reason and more
     * than five probes to the opponent, the best measured ping is sent; only values under 9000
     * count, since 9999 means not measured. A tournament ping over the limit also shows a dialog.
     */
    public static void sendDecline(String param) {
        if (connection == null) {
            MenuScreen.enterScreen(15);
        } else {
            unreliableQueue.startPacket("n", 0L);
            unreliableQueue.writeKeyString("HINT", remotePlayer.address != null ? "CANCEL" : "NO");

            if (param.length() > 0) {
                unreliableQueue.writeKeyString("RSN", param);
            } else if (remotePlayer.freeSlot > 5) {
                int ping = Math.min(remotePlayer.pingB, remotePlayer.pingA);

                if (ping < 9000) {
                    unreliableQueue.writeKeyInt("BTPING", ping);
                    if ((tournamentFlag != 0) && (ping > tournamentMaxPing)) {
                        GameState.startDialog(String.format(localize("Max allowable ping for\ra tournament match is %d ms."),
                                new Object[]{Integer.valueOf(tournamentMaxPing)}), 20, 0);
                    }
                }
            }
        }
    }

    /**
     * During frames (matchState 2) it reports the match hash, replay usage and finish code while
     * frames still arrive, plus DFLAG once a desync was shown. Otherwise it sends the lobby
     * status: untimed in states 3 to 5, otherwise timed (nowMillis - 1, 1500) and counted in
     * idleTicks.
     */
    public static void sendPing() {
        controlQueue.startPacket(".", 0L);

        if (matchState == 2) {

            if ((matchSlot >= 0) && (waitTicks < 60) && (matchHash != null)) {
                controlQueue.writeKeyString("MDATA", matchHash);
                controlQueue.writeKeyInt("FTIME", replayBlock.usagePercent());
                controlQueue.writeKeyInt("FSTS", finishCode);
            }

            if (outOfSync == 2) {
                controlQueue.writeKeyString("DFLAG", "1");
            }
            controlQueue.send(connection, localPlayer.hash, 0L, 0);
        } else {

            if ((roomMode == 0) && (waitingReply))

                controlQueue.writeKeyString("QM", "1");
            else {
                controlQueue.writeKeyString("QM", "0");
            }
            controlQueue.writeKeyInt("MENU", MenuScreen.screenState);
            controlQueue.writeKeyString("ACC", localPlayer.accessKey);
            if ((localPlayer.state >= 3) && (localPlayer.state <= 5)) {

                controlQueue.writeKeyInt("RPNG", remotePlayer.pingA);
                controlQueue.send(connection, localPlayer.hash, 0L, 0);
            } else {

                controlQueue.writeKeyInt("RPNG", -1);
                controlQueue.send(connection, localPlayer.hash, nowMillis - 1L, 1500);
                idleTicks += 1;
            }
        }
    }

    /**
     * Same little-endian order as writeLeInt, advancing sendPosition by 4.
     */
    private static void writeInt(int val) {
        sendBuffer[(sendPosition++)] = ((byte) (val >> 0));
        sendBuffer[(sendPosition++)] = ((byte) (val >> 8));
        sendBuffer[(sendPosition++)] = ((byte) (val >> 16));
        sendBuffer[(sendPosition++)] = ((byte) (val >> 24));
    }

    public static void sendOpponentRequest(String req) {
        if ((localPlayer.state == 3) || (localPlayer.state == 2)) {

            unreliableQueue.startPacket("f", 0L);
            if (req.length() > 0)
                unreliableQueue.writeKeyString("OP", req);
        }
    }

    public static final int readRemoteInt(String str) {
        return player1Input.getInt(str, 0, 1);
    }

    /**
     * waitingReply makes later pings carry QM 1 until a reply clears it.
     */
    public static boolean sendQuickMatch() {
        boolean b = true;
        if (!requireNetwork()) {
            b = false;
        } else {
            unreliableQueue.startPacket(".", 0L);
            unreliableQueue.writeKeyString("QM", "1");
            unreliableQueue.writeKeyString("ACC", localPlayer.accessKey);
            waitingReply = true;
        }
        return b;
    }

    public static final String readRemoteString(String pkgKey) {
        int offset = player1Input.findKey(pkgKey, 1);

        return offset < 0 ? "" : Packet.readUtf8(player1Input.data, offset, Packet.valueLength);
    }

    public static boolean hasPendingPackets() {
        return reliableQueue.offset > 0;
    }

    /**
     * Returns -1 for spectators or an unknown name; for a name found at slot n it returns n - 1.
     */
    public static int indexOfPlayer(String name) {
        int n = 0;
        int i = -1;
        if (localPlayer.role >= 0) {
            for (; n < playerCount; n++) {
                if (playerSlots[n].name.equals(name))
                    return i;
                i++;
            }
            i = -1;
        }

        return i;
    }

    public static boolean isSearching() {
        return waitingReply;
    }

    /**
     * Finds a peer by name or adds one: the entry object is taken from the pool at freeSlotIndex
     * (created on first use), placed at playerCount, and freeSlotIndex moves down.
     */
    private static ComboEntry getOrAddPlayer(String name) {
        ComboEntry p = null;
        for (int i = 0; i < playerCount; i++) {
            p = playerSlots[i];
            if (p.name.equals(name))
                return p;
        }

        p = playerSlots[freeSlotIndex];
        if (playerSlots[freeSlotIndex] == null) {
            p = new ComboEntry();
            playerSlots[freeSlotIndex] = p;
        }
        playerSlots[(playerCount++)] = p;
        freeSlotIndex -= 1;
        p.name = name;

        return p;
    }

    public static void cancelSearch() {
        waitingReply = false;
    }

    /**
     * An empty reason fails silently. With a reason, a dialog and sound follow, and connectStage
     * goes back to 0 so the next connect repeats the server lookup, unless the host is local or
     * localServer is set. The pending login is dropped and the connection closed.
     */
    private static void failConnection(String reason) {
        if (reason.length() > 0) {
            errorText = reason;

            ScriptLoader.startDialog(errorText, 500, 15);
            ScriptLoader.playSound(29);

            if ((!serverHost.startsWith("localhost")) && (!serverHost.startsWith("192.168."))
                    && (localServer.length() == 0))
                connectStage = 0;

        }

        pendingName = null;
        pendingPassword = null;
        pendingCaptcha = null;

        statusText = null;
        waitingReply = false;

        matchState = 0;
        disconnect();
    }

    public static boolean isConnected() {
        return (connection != null) && (localPlayer.state >= 2);
    }

    private static final String localize(String s) {
        return GameState.localize(s);
    }

    /**
     * A replay just ends and opens screen 20. A spectator asks the server to remove it (k with ADD
     * 0); a player queues result 6 for the match.
     */
    public static void abortMatch() {
        if (replayMode) {
            replayMode = false;
            GameEngine.settingsStore.clear();
            MenuScreen.enterScreen(20);
        } else {
            if (localPlayer.role < 0) {
                reliableQueue.startPacket("k", 0L);
                reliableQueue.writeKeyString("OP", player0.name);
                reliableQueue.writeKeyString("ADD", "0");
                reliableQueue.writeKeyString("FLAGS", "0");
                player0.hash = 0;
                player1.hash = 0;
                statusText = localize("Requesting...");
                matchState = 0;
                syncDelay = -1;
                return;
            }
            reliableQueue.startPacket("s", 0L);
            reliableQueue.writeKeyInt("RES", 6);
            reliableQueue.writeKeyString("PNTS", "0");
            reliableQueue.writeKeyInt("MTCID", matchId);
        }
        matchState = 0;
        syncDelay = -1;
        statusText = null;
    }

    /**
     * The phase the match has reached: for a spectator the lower of both fighters' phase bytes,
     * for a player the opponent's.
     */
    public static final int getPhase() {
        return localPlayer.role < 0 ? Math.min(player0Input.data[0], player1Input.data[0])
                : player1Input.data[0];
    }

    /**
     * Starts the frame loop (matchState 2) from frame 0. The first syncFrame frames of both
     * players are flagged present, since real input starts at that delay; for example, syncFrame 2
     * flags frames 0 and 1.
     */
    public static final void resetReplay() {
        matchState = 2;
        frameIndex = 0;
        for (int i = 0; i < 327680; i++) {
            inputBuffer[0][i] = 0;
            inputBuffer[1][i] = 0;
        }
        for (int i = 0; i < syncFrame; i++) {
            inputBuffer[0][(i * 5 + 4)] = 1;
            inputBuffer[1][(i * 5 + 4)] = 1;
        }
    }

    public static void resetRound() {
        waitTicks = 0;
        syncFrame = 2;
        frameIndex = 0;

        outOfSync = 0;
        // With debugMode on and replayBlock.frameIndex at -2, the buffers are kept; otherwise both
        // are cleared.
        if ((replayBlock.frameIndex != -2) || (!ScriptLoader.debugMode)) {
            for (int i = 0; i < 327680; i++) {
                inputBuffer[0][i] = 0;
                inputBuffer[1][i] = 0;
            }
        }
        localInputA = 0;
        localInputB = 0;
        lastFrameTime = 0L;
    }

    public static void markReplayStart() {
        if (matchState != 0) {
            lastFrameTime = tickCount;
        }
    }

    /**
     * -1 when neither path has been measured; otherwise the lower of the two pings.
     */
    public static int getBestPing() {
        return (remotePlayer.pingB < 9999) || (remotePlayer.pingA < 9999)
                ? Math.min(remotePlayer.pingA, remotePlayer.pingB)
                : -1;
    }

    /**
     * Runs on the thread with job 1 and writes each zip entry to a file of the same name, skipping
     * names that isRelativeEntryName rejects. It stops early when downloadStage leaves 1; an
     * exception sets -1, and the stage becomes 2 only if it is still 1 at the end.
     */
    private static void downloadUpdateZip() {
        try {
            InputStream is = new URL(downloadUrl).openStream();
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            byte[] ab = new byte[1024];
            while (downloadStage == 1) {
                ZipEntry ze = zis.getNextEntry();
                if (ze == null)
                    break;
                if (!isRelativeEntryName(ze.getName()))
                    continue;
                OutputStream os = ScriptLoader.display.openOutput(ze.getName(), false);

                int i;
                while (true) {
                    i = zis.read(ab);
                    if (i != -1)
                        os.write(ab, 0, i);
                    else
                        break;
                }
                os.close();
                statusText = new StringBuilder(String.valueOf(localize("Downloading..."))).append("\r")
                        .append(ze.getName()).toString();
            }
            zis.close();
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            downloadStage = -1;
            return;
        }
        if (downloadStage == 1)
            downloadStage = 2;
    }

    /**
     * Accepts only non-empty relative names without ':' and without a '..' part, splitting on both
     * slash kinds; for example, data/a.bin passes and data/../a.bin fails.
     */
    private static boolean isRelativeEntryName(String name) {
        if ((name.length() == 0) || (name.startsWith("/")) || (name.startsWith("\\")) || (name.indexOf(':') >= 0))
            return false;
        for (String part : name.split("[/\\\\]"))
            if (part.equals(".."))
                return false;
        return true;
    }

    /**
     * Closes the connection and empties all queues and peers so nothing old is sent on the next
     * connection; state 0 means logged out.
     */
    public static final void disconnect() {
        playerCount = 0;
        freeSlotIndex = 15;
        if (connection != null) {
            connection.close();
            release(connection);
        }
        connection = null;
        reliableQueue.offset = 0;
        unreliableQueue.offset = 0;
        uploadQueue.offset = 0;
        localPlayer.state = 0;
    }

    /**
     * Called by tick while a connect is pending and the server is located; when already logged in
     * it only pings and drops the pending login fields.
     */
    private static void sendConnectRequest() {
        if (localPlayer.state >= 2) {
            sendPing();
            pendingName = null;
            pendingPassword = null;
            pendingCaptcha = null;
            return;
        }
        // Requests starting with PUSH|, DATA| or eJ are quiet: no error dialog, no status text,
        // and they go on the unreliable queue.
        boolean saveGameFlag = (pendingRequest.startsWith("PUSH|"))
                || (pendingRequest.startsWith("DATA|")) || (pendingRequest.startsWith("eJ"));

        errorText = null;

        if ((!serverHost.equals("localhost")) && (!ScriptLoader.display.isNetworkAvailable())) {
            failConnection((pendingRequest.length() != 0) && (saveGameFlag) ? "" : localize("No Network Available!"));
            return;
        }

        ScriptLoader.display.setFrameRateMode(GameState.session.deviceFlag);

        versionKey = clientVersion.replace(".", "");
        versionNumber = parseVersion(versionKey);

        localPlayer.name = pendingName;
        localPlayer.password = pendingPassword;
        localPlayer.uuid = localPlayer.getString("UUID", "");

        localPlayer.score = -1;
        localPlayer.wins = -1;
        localPlayer.losses = -1;
        localPlayer.draws = -1;
        localPlayer.state = 0;
        // Nonzero before login, which lets upload chunks held by startUpload begin; the login
        // reply's HASH replaces it.
        localPlayer.hash = -16843010;

        if (localAddress == null) {
            localAddress = ScriptLoader.display.getLocalAddress();
        }

        // Any previous connection is closed first; the new one binds a local port in 27875..27885.
        disconnect();
        connection = new Connection(0);
        localPort = connection.bind(27875, 27885, 0);
        if (connection.connect(serverHost, serverPort) < 0) {
            failConnection(saveGameFlag ? "" : localize("Can not connect to server."));
        } else {
            localPlayer.state = 1;
        }

        // With a request, an i message carries it in LPARAM; an upload also sends RAW with its
        // size and restarts from byte 0.
        if (pendingRequest.length() > 0) {
            Packet pkg = saveGameFlag ? unreliableQueue : reliableQueue;
            statusText = (statusText != null) || (saveGameFlag) ? statusText : localize("Requesting Info...");
            writeLoginFields(pkg, "i");
            pkg.writeKeyString("LPARAM", pendingRequest);
            if (pendingRequest.startsWith("UP|")) {
                pkg.writeKeyInt("RAW", uploadBuffer.size);
                uploadBuffer.offset = 0;
            }
            pendingResponse = pendingRequest;
            pendingRequest = "";
        } else {

            // Without a request this is a plain login l, with ROOM and F1 added in room mode and
            // CAPT when a captcha answer is pending.
            statusText = statusText != null ? statusText : localize("Connecting...");
            writeLoginFields(reliableQueue, "l");
            reliableQueue.writeKeyInt("UFLAGS", accessFlags);
            reliableQueue.writeKeyString("REG", localPlayer.getString("REG", "0"));
            reliableQueue.writeKeyString("LPARAM", " ");
            if (roomMode == 1) {
                reliableQueue.writeKeyString("ROOM", pendingRoomTag);
                reliableQueue.writeKeyInt("F1", localPlayer.flagOne);
            }
            if (pendingCaptcha != null)
                reliableQueue.writeKeyString("CAPT", pendingCaptcha);
        }
        pendingName = null;
        pendingPassword = null;
        pendingCaptcha = null;
    }

    /**
     * Header: bytes 0..3 hold this client's hash, 4..7 the receiver's hash, and byte 8 the frame
     * tag 36; records start at byte 9, where processIncoming begins reading.
     */
    private static void beginFrame() {
        sendPosition = 0;
        writeInt(localPlayer.hash);
        // bytes 4..7 hold the receiver's hash, filled in per peer when sending
        sendPosition += 4;
        writeByte(36);
    }

    /**
     * Sends the built frame datagram to every peer, writing each receiver's hash into bytes 4..7,
     * or hands it to the settings store in replay mode; a pending direct chat is added first as a
     * type 67 record. Nothing is sent without an opponent address or replay mode, and it always
     * returns true.
     */
    private static boolean flushPlayerPackets() {
        if ((remotePlayer.address != null) || (replayMode)) {
            if (pendingChatText != null) {
                writeByte(67);
                sendPosition += Packet.writeUtf8(pendingChatText, sendBuffer,
                        sendPosition) + 1;
                pendingChatText = null;
            }

            if (replayMode) {
                GameEngine.settingsStore.send(sendBuffer, sendPosition);
            } else {

                for (int i = 0; i < playerCount; i++) {
                    ComboEntry cb = playerSlots[i];

                    writeLeInt(sendBuffer, 4, cb.hash);

                    connection.send(cb.address, sendBuffer, 0, sendPosition);
                }
            }
        }
        return true;
    }

    /**
     * Reads frame datagrams until none is waiting and returns their total size, passing any other
     * datagram met on the way to handleMessage. Each record is a type byte, a length byte and the
     * payload, so the next record starts length + 2 further on.
     */
    private static int processIncoming() {
        int totalBytes = 0;
        while (true) {
            int bytesRead;
            if (!replayMode) {
                while (true) {
                    if (!connection.receive(receiveBuffer)) {
                        bytesRead = 0;
                        break;
                    }
                    if (receiveBuffer.data[8] == 36) {
                        bytesRead = receiveBuffer.size;
                        break;
                    }
                    handleMessage(receiveBuffer);
                }
            } else if (GameEngine.settingsStore.receive(receiveBuffer)) {
                bytesRead = receiveBuffer.size;
            } else {
                bytesRead = 0;
            }
            if (bytesRead == 0) {
                return totalBytes;
            }

            // records: type byte, length byte, payload
            int targetPlayerByteIndex;
            for (int i = 9; i < bytesRead; i += targetPlayerByteIndex + 2) {

                targetPlayerByteIndex = receiveBuffer.data[(i + 1)] & 0xFF;
                switch (receiveBuffer.data[i]) {
                    case 33:
                        // Phase data: a spectator stores it by sender in player0Input or
                        // player1Input. A player stores it in player1Input, goes back to the
                        // handshake when the opponent's phase byte is ahead of the old copy, and
                        // stops the sync countdown when both phases match.
                        if ((targetPlayerByteIndex != 0) && (matchState != 0)) {
                            if (localPlayer.role < 0) {
                                Packet tempBuffer;
                                if (receiveBuffer.readIntAt(0) == player0.hash) {
                                    tempBuffer = player0Input;
                                } else if (receiveBuffer.readIntAt(0) == player1.hash) {
                                    tempBuffer = player1Input;
                                } else {
                                    tempBuffer = null;
                                }

                                if (tempBuffer != null) {
                                    GameState.copyBytes(receiveBuffer.data, i + 2, tempBuffer.data, 0,
                                            targetPlayerByteIndex);
                                    tempBuffer.size = targetPlayerByteIndex;
                                }

                            } else {

                                if (receiveBuffer.data[(i + 2)] > player1Input.data[0])
                                    matchState = 1;

                                GameState.copyBytes(receiveBuffer.data, i + 2, player1Input.data, 0,
                                        targetPlayerByteIndex);
                                player1Input.size = targetPlayerByteIndex;

                                if (player1Input.data[0] == player0Input.data[0]) {
                                    syncDelay = -1;
                                }
                            }
                        }
                        break;
                    case 36: {
                        // Input frames: the payload is the first frame number, then 5-byte records
                        // copied into the other side's buffer. A spectator maps the sender to a
                        // buffer (player0's data goes to buffer 0); players take frames only while
                        // frames run.
                        int localRole = localPlayer.role;
                        if (localRole < 0) {
                            if (player0.hash == 0)
                                break;
                            localRole = receiveBuffer.readIntAt(0) != player0.hash ? 0 : 1;
                        } else if (matchState != 2) {
                            break;
                        }

                        byte[] buf1 = inputBuffer[localRole];
                        byte[] buf2 = inputBuffer[(localRole ^ 0x1)];

                        int curframe = readLeInt(receiveBuffer.data, i + 2);

                        GameState.copyBytes(receiveBuffer.data, i + 6, buf2, curframe * 5, targetPlayerByteIndex - 4);

                        // In chunks starting at frame 200 or later, a player compares bytes 2 and
                        // 3 of each received frame with its own; two nonzero values that differ
                        // mark the game out of sync.
                        if ((curframe >= 200) && (outOfSync == 0) && (localPlayer.role >= 0)) {
                            int start = curframe * 5;
                            for (int j = start; j < start + targetPlayerByteIndex - 4; j += 5) {
                                if (((buf1[(j + 3)] != 0) && (buf2[(j + 3)] != 0)
                                        && (buf1[(j + 3)] != buf2[(j + 3)]))
                                        || ((buf1[(j + 2)] != 0) && (buf2[(j + 2)] != 0)
                                        && (buf1[(j + 2)] != buf2[(j + 2)]))) {
                                    outOfSync = 1;
                                    break;
                                }

                            }

                        }
                        break;
                    }
                    case 67: {

                        // Chat: spectators see it as a banner marked by sender. Players get it in
                        // the message log, and it opens the chat view when the sender is not muted
                        // and menuState is 0.
                        String chat = Packet.readUtf8(receiveBuffer.data, i + 2, targetPlayerByteIndex);

                        if (localPlayer.role < 0) {

                            String from = receiveBuffer.readIntAt(0) == player0.hash ? player0.name
                                    : player1.name;
                            BattleEngine
                                    .showTextBanner(new StringBuilder(receiveBuffer.readIntAt(0) == player0.hash ? "&1" : "&2")
                                            .append(from).append(": &7").append(chat).toString(), -50);
                            break;
                        }

                        GameState.showMessage(remotePlayer.name, localPlayer.name, remotePlayer.name, chat);

                        if ((!localPlayer.muted.contains(remotePlayer.tag))
                                && (GameState.menuState == 0)) {

                            GameState.menuState = 2;

                            GameState.inputMode = 0;

                            GameState.session.selectedTarget = null;
                        }

                        break;
                    }
                    case 69: {

                        // Frame delay from the host: a player adopts it through setFrameCount,
                        // which can only raise it.
                        byte b = receiveBuffer.data[(i + 2)];

                        if ((b != syncFrame) && (localPlayer.role >= 0)) {
                            setFrameCount(b);
                            ScriptLoader.logScriptError(new StringBuilder("FRAME DELAY:").append(b).toString());
                        }
                        break;
                    }
                    case 80:
                        // Type 80 records from peers are echoed back as type 82 with the same 4
                        // bytes, which go out in this tick's datagram.
                        if (localPlayer.role >= 0) {
                            writeByte(82);
                            writeByte(4);
                            appendSendBuffer(receiveBuffer.data, i + 2, 4);
                        }
                        break;
                    case 126:
                        // Desync notice: the match ends at once and the rest of the datagram is
                        // skipped.
                        outOfSync = 1;
                        BattleEngine.showBanner(localize("GAME OUT OF SYNC"));
                        matchState = 0;
                        return totalBytes + bytesRead;
                    default:
                        break;
                }
            }
            totalBytes += bytesRead;
        }
    }

    /**
     * Probes each peer with fewer than 12 attempts so far (freeSlot counts them), sending the same
     * m request through the server and directly; PID carries nowMillis so replies give round-trip
     * times. A peer other than the opponent that has answered is no longer probed (freeSlot 1000),
     * and if only the server path answered, its address is switched to the server's.
     */
    private static void sendPingsToPlayers() {
        for (int i = 0; i < playerCount; i++) {
            ComboEntry p = playerSlots[i];
            if (p.freeSlot < 12) {

                if (p != remotePlayer) {
                    if (p.pingA < 9999) {

                        p.freeSlot = 1000;
                        continue;
                    }
                    if (p.pingB < 9999) {

                        p.address = connection.remoteAddress;
                        p.freeSlot = 1000;
                        continue;
                    }
                }

                String pid = String.valueOf(nowMillis);

                controlQueue.startPacket("m", 0L);
                controlQueue.writeKeyString("AGE", "0");
                controlQueue.writeKeyInt("PLID", p.hash);
                controlQueue.writeKeyString("PID", pid);

                controlQueue.send(connection, localPlayer.hash, 0L, 0);

                connection.send(p.address, controlQueue.data, 0, controlQueue.size);
                p.freeSlot += 1;
            }
        }
    }

    private static boolean requireNetwork() {
        boolean b;
        if (connection == null) {

            if (networkRequired)
                failConnection(localize("No Network Available!"));
            b = false;
        } else
            b = true;

        return b;
    }

    // the job this thread was made for (downloadStage when it was made): a reset in between
    // (resetMatch) must not turn an update download into the server lookup
    private final int job = downloadStage;

    /**
     * Runs on the thread started by tick (job 0, server lookup) or by startUpdateDownload (job 1,
     * zip download); other jobs do nothing.
     */
    @Override
    public void run() {
        switch (job) {
            case 0:
                fetchServerInfo();
                break;
            case 1:
                downloadUpdateZip();
                break;
            default:
                break;
        }
    }
}
