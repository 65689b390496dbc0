/*
 * Starts GameServer on a free UDP port in its own thread and talks to it with the client's
 * Connection and Packet classes, using a new socket for each request. Three logins under one
 * FighterTag follow: the first creates the account and gets a real hash, the second with another
 * password is refused, and the third with the first password gets in again. Each reply is tied to
 * its request by the ACK, which the server copies from the timestamp the request was sent with.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.data.Connection;
import app.data.Packet;

import java.net.DatagramSocket;

import org.junit.Test;

public class GameServerTest {
    /**
     * This is sent as the hash of a client that is not logged in. The first reply's HASH must
     * differ from it and from 0.
     */
    private static final int NO_HASH = -16843010;

    /** The login packet as GameClient.writeLoginFields and sendConnectRequest build it. */
    private static Packet login(String name, String password) {
        Packet pkg = new Packet(1300);
        // Op "l" goes to the server's login(). Its account lookup checks NAME and PWD, and takes
        // KUNI and DEV as the stored country and device.
        pkg.startPacket("l", 0L);
        pkg.writeKeyString("NAME", name);
        pkg.writeKeyString("PWD", password);
        pkg.writeKeyInt("SYS", 0);
        pkg.writeKeyString("MODE", "0");
        pkg.writeKeyString("ACC", "");
        // This server gets no UPDATE key, so VER leads to no update notice in the reply.
        pkg.writeKeyString("VER", "1290");
        pkg.writeKeyString("DEV", "PC");
        pkg.writeKeyString("DEVFLG", "MTS");
        pkg.writeKeyString("KUNI", "ZZ");
        pkg.writeKeyString("LOCALE", "en");
        pkg.writeKeyString("LOCIP", "127.0.0.1");
        pkg.writeKeyString("LOCPORT", "0");
        pkg.writeKeyString("LL", "0");
        pkg.writeKeyInt("UFLAGS", 0);
        pkg.writeKeyString("REG", "0");
        // A single space never starts with PASSRESET|, so the password check always applies to
        // these logins.
        pkg.writeKeyString("LPARAM", " ");
        return pkg;
    }

    /** Sends a login on a fresh socket, as the client does, and gives the reply after its op. */
    private static Packet exchange(int port, Packet request, long seed) throws Exception {
        // Each request gets its own Connection, closed in finally, so no socket carries over
        // between the three logins.
        Connection connection = new Connection(0);
        connection.bind(0, 0, 0);
        try {
            assertEquals(0, connection.connect("127.0.0.1", port));
            // The seed is sent as the packet's timestamp, and the server copies it into the ACK of
            // its reply.
            assertTrue(request.send(connection, NO_HASH, seed, 2000));
            Packet reply = new Packet(1300);
            // The loop polls up to 300 times with 10 ms sleeps, about three seconds. If nothing
            // arrives, the readTrailer assert decides the test.
            for (int i = 0; i < 300 && !connection.receive(reply); ++i)
                Thread.sleep(10);
            // The trailer must be read before readString gives the op, as the server's handle()
            // also does.
            assertTrue(reply.readTrailer());
            return reply;
        } finally {
            connection.close();
        }
    }

    @Test
    public void aNewFighterTagLogsInAndAWrongPasswordIsRefused() throws Exception {
        int port;
        // A socket on port 0 gets a free port from the system. It is closed at once, so the server
        // can bind that number.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        GameServer server = new GameServer(port);
        assertEquals(port, server.open());
        // run() loops until stop(). It runs on its own thread so that the test can send while the
        // server receives.
        Thread thread = new Thread(server);
        thread.start();
        try {
            Packet reply = exchange(port, login("Tester_1", "0123456789abcdef"), 1111L);
            // T is the success reply, while a refusal comes as M.
            assertEquals("T", reply.readString());
            assertEquals("1111", reply.getString("ACK", ""));
            assertEquals("Tester_1", reply.getString("NAME", ""));
            // Hashes come from the server's counter, which starts at 1000, so this first login on
            // a new server gets 1000.
            int hash = reply.getInt("HASH", 0, 6);
            assertNotEquals(0, hash);
            assertNotEquals(NO_HASH, hash);

            // With the same name and another password, account() finds the stored one differs and
            // answers M with HINT INVALIDPASS. The reply still carries ACK 2222, because begin()
            // adds it to the first packet sent to the sender.
            reply = exchange(port, login("Tester_1", "fedcba9876543210"), 2222L);
            assertEquals("M", reply.readString());
            assertEquals("2222", reply.getString("ACK", ""));
            assertEquals("INVALIDPASS", reply.getString("HINT", ""));

            // The refusal left the stored password as it was, so the first password still logs in.
            // login() drops this account's earlier Player before it adds the new one.
            reply = exchange(port, login("Tester_1", "0123456789abcdef"), 3333L);
            assertEquals("T", reply.readString());
            assertEquals("Tester_1", reply.getString("NAME", ""));
        } finally {
            // stop() only clears running. The thread leaves its loop after at most one 5 ms sleep
            // and closes its connection, and the join waits up to 2 seconds for that.
            server.stop();
            thread.join(2000L);
        }
    }
}
