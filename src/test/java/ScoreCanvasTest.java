/*
 * Drives the ScoreCanvas that a GameCanvas creates through its key handler, its Forms and their
 * commands, against an HttpServer from ScoreServer.start. The phone's HTTP traffic is steered
 * through the proxy system properties, either to that server or to a port with no listener. Each
 * test begins with newPhone, which deletes the record stores and resets ScoreCanvas.uploaded. Each
 * test ends with back, so the next test finds the game current. Progress is read from screen.mode
 * and from the painted text that Emulator.text collects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Jobs 12 to 15: ScoreCanvas as GameCanvas creates it, against the score server stand-in. */
public class ScoreCanvasTest {
    /**
     * This is the text the screen is expected to paint when the upload cannot connect. It is kept
     * as escapes.
     */
    private static final String FAILED = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25";
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which network and post read back.
        server = ScoreServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        // Only the host is cleared, so later HTTP in the same JVM does not go through the proxy.
        System.clearProperty("http.proxyHost");
    }

    /** The phone's network goes through the stand-in, or through a port nothing listens on. */
    private static void network(boolean up) throws Exception {
        int port = server.getAddress().getPort();
        if (!up) {
            // Binding a free port and closing it at once leaves a port with no listener, so
            // connections to it are refused.
            ServerSocket closed = new ServerSocket(0);
            port = closed.getLocalPort();
            closed.close();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A new phone: no best score and nothing uploaded yet. */
    private static GameCanvas newPhone() throws Exception {
        Emulator.display();
        // The ignored exception covers a store that does not exist yet. The "score" store's record
        // 3 is later read as the saved best score.
        String[] stores = { "score", "lxx" };
        for (int i = 0; i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception e) {
            }
        }
        ScoreCanvas.uploaded = false;
        return Emulator.newGame();
    }

    private static void key(ScoreCanvas screen, int keyCode, int mode) throws Exception {
        // The key is sent again every twentieth try (once a second) until the mode is reached, for
        // at most 5 s. A press the screen ignores while busy is therefore repeated.
        for (int i = 0; i < 100 && screen.mode != mode; i++) {
            if (i % 20 == 0) {
                screen.keyPressed(keyCode);
            }
            Thread.sleep(50);
        }
        assertEquals(mode, screen.mode);
    }

    /** Presses a key that opens a Form, and returns it. */
    private static Form form(ScoreCanvas screen, int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        return (Form) Emulator.waitForCurrent(Form.class);
    }

    /** Types into the Form's field and chooses its OK command, as the phone's soft key does. */
    private static void enter(Form form, String text) {
        ((TextField) form.get(0)).setString(text);
        // The Form's commands are found through MicroEmulator's display access and fired as if
        // chosen on the device, matched by their escaped label.
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Vector commands = access.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals("\u786e\u5b9a")) {
                access.commandAction(command, form);
                return;
            }
        }
        throw new AssertionError("no OK command shown");
    }

    private static String waitForText(ScoreCanvas screen, String text) throws Exception {
        // Polls for up to 5 s, then asserts with the whole painted text as the message.
        for (int i = 0; i < 100 && Emulator.text(screen).indexOf(text) < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(Emulator.text(screen), Emulator.text(screen).indexOf(text) >= 0);
        return Emulator.text(screen);
    }

    /** Ends a round at the exit with the score the first three pickups give. */
    private static ScoreCanvas roundScoring2500(GameCanvas game) throws Exception {
        // Thirty frames of walking take the first three pickups. Standing on the exit then ends
        // the round on the next step.
        GameTest.press(game, Canvas.KEY_NUM6, 30);
        GameTest.placeHero(game, 324);
        game.step();
        return (ScoreCanvas) Emulator.waitForCurrent(game.scoreCanvas);
    }

    /** From the result of a new record: name, phone, upload; ends on the board. */
    private static void upload(ScoreCanvas screen, String name) throws Exception {
        // The first form takes the name; key -6 then leads to mode 9. The second form takes the
        // phone number, and a last -6 uploads. The screen should then reach the board, mode 4.
        enter(form(screen, -6), name);
        Emulator.waitForCurrent(screen);
        key(screen, -6, 9);
        enter(form(screen, -6), "13800000");
        Emulator.waitForCurrent(screen);
        screen.keyPressed(-6);
        for (int i = 0; i < 100 && screen.mode != 4; i++) {
            Thread.sleep(50);
        }
        assertEquals(4, screen.mode);
    }

    /** Back from the score screen to the game, once its thread has seen it. */
    private static void back(ScoreCanvas screen, GameCanvas game) throws Exception {
        // Outside mode 1, key -7 is sent until mode 0. One more -7 then shows the game again.
        if (screen.mode != 1) {
            key(screen, -7, 0);
        }
        screen.keyPressed(-7);
        Emulator.waitForCurrent(game);
        Thread.sleep(200);
    }

    private static void post(String body) throws Exception {
        // This posts directly to the server's own port, not through the proxy, to seed entries
        // from other players.
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/scorewithprize/upload.aspx");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes());
        out.close();
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void newRecordIsNamedSavedUploadedAndRanked() throws Exception {
        network(true);
        GameCanvas game = newPhone();
        ScoreCanvas screen = roundScoring2500(game);
        assertEquals(1, screen.mode);
        upload(screen, "Tom7");
        String board = waitForText(screen, "Tom7");
        assertTrue(board, board.indexOf("2500") >= 0);
        assertTrue(board, board.indexOf("\u7b2c 1") >= 0);

        RecordStore rs = RecordStore.openRecordStore("score", false);
        // The best score is stored as decimal text.
        assertEquals("2500", new String(rs.getRecord(3)));
        rs.closeRecordStore();

        back(screen, game);
        // A second round with the same 2500 is expected to show the given escaped text.
        screen = roundScoring2500(game);
        waitForText(screen, "\u6ca1\u7834\u7eaa\u5f55");
        back(screen, game);
    }

    @Test
    public void nameMustBeLettersAndDigits() throws Exception {
        network(true);
        GameCanvas game = newPhone();
        ScoreCanvas screen = roundScoring2500(game);
        Form form = form(screen, -6);
        // An empty name and one with an underscore each bring up an Alert that returns to the same
        // Form. Only the third name takes the screen back.
        enter(form, "");
        Emulator.waitForCurrent(Alert.class);
        Emulator.waitForCurrent(form);
        enter(form, "Tom_7");
        Emulator.waitForCurrent(Alert.class);
        Emulator.waitForCurrent(form);
        enter(form, "Tom7");
        Emulator.waitForCurrent(screen);
        back(screen, game);
    }

    @Test
    public void rankingShowsTheNoticeThenTheBoardsAndPages() throws Exception {
        network(true);
        GameCanvas game = newPhone();
        // Key -6 in the game opens the ranking. With nothing uploaded yet, mode 8 is expected to
        // paint the given escaped text.
        game.keyPressed(-6);
        ScoreCanvas screen = (ScoreCanvas) Emulator.waitForCurrent(game.scoreCanvas);
        key(screen, -6, 8);
        waitForText(screen, "\u4f60\u6ca1\u6709\u4e0a\u4f20");
        key(screen, -6, 0);
        back(screen, game);

        for (int i = 1; i <= 5; i++) {
            // Five entries scoring 9001 to 9005, named Other1 to Other5, are seeded in the
            // server's upload body format.
            post("phone=1&str=ZZ 0*SCO_" + i + "_2_N7210_" + (9000 + i) + "_Other" + i + "_123456");
        }
        screen = roundScoring2500(game);
        upload(screen, "Ann");
        back(screen, game);

        game.keyPressed(-6);
        Emulator.waitForCurrent(screen);
        waitForText(screen, " 2500");
        key(screen, -6, 4);
        // Board mode 4 is expected to list only this game's scores, so none of the seeded names
        // appear.
        assertTrue("the game's own board", waitForText(screen, "\u60a8\u6700\u9ad8\u5206:2500").indexOf("Other") < 0);
        key(screen, -6, 11);
        String board = waitForText(screen, "\u603b\u79ef\u5206\u699c");
        assertTrue(board, board.indexOf("Other5") >= 0);
        // Key -2 pages down until Other5, the top seeded entry, scrolls out. Key -1 brings it
        // back.
        screen.keyPressed(-2);
        for (int i = 0; i < 40 && Emulator.text(screen).indexOf("Other5") >= 0; i++) {
            Thread.sleep(50);
        }
        board = Emulator.text(screen);
        assertTrue("paged down: " + board, board.indexOf("Other5") < 0);
        assertTrue(board, board.indexOf("\u6700\u9ad8\u6392\u540d:") >= 0);
        screen.keyPressed(-1);
        waitForText(screen, "Other5");
        back(screen, game);
    }

    @Test
    public void noNetworkShowsConnectionFailed() throws Exception {
        // With the port refused, the upload still ends on board mode 4, and both boards paint the
        // failure text.
        network(false);
        GameCanvas game = newPhone();
        ScoreCanvas screen = roundScoring2500(game);
        upload(screen, "Tom7");
        waitForText(screen, FAILED);
        key(screen, -6, 11);
        waitForText(screen, FAILED);
        back(screen, game);
    }

    @Test
    public void followsTheServerToItsNewPlaceAndShowsRepliesWithoutABoard() throws Exception {
        final ScoreServer scores = new ScoreServer();
        final String[] reply = { null };
        HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        moved.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String uri = exchange.getRequestURI().toString();
                // Through a proxy the request line carries the absolute URI, which is why the
                // handler matches its start. Any request not yet in the moved form gets a 302
                // redirect, so the client has to follow the Location header.
                if (!uri.startsWith("http://moved.example/moved/")) {
                    exchange.getResponseHeaders().set("Location", "http://moved.example/moved" + exchange.getRequestURI().getPath());
                    exchange.sendResponseHeaders(302, -1);
                } else if (reply[0] == null || uri.endsWith("/upload.aspx")) {
                    scores.handle(exchange);
                } else {
                    // A length of -1 tells HttpServer to send no body. An empty reply therefore
                    // arrives as a 200 with nothing in it.
                    exchange.sendResponseHeaders(200, reply[0].length() == 0 ? -1 : reply[0].length());
                    exchange.getResponseBody().write(reply[0].getBytes());
                }
                exchange.close();
            }
        });
        moved.start();
        network(true);
        // The port is replaced after network(true), so all phone traffic goes to the redirecting
        // server.
        System.setProperty("http.proxyPort", String.valueOf(moved.getAddress().getPort()));
        GameCanvas game = newPhone();
        ScoreCanvas screen = roundScoring2500(game);
        upload(screen, "Tom7");
        waitForText(screen, "Tom7");

        // An empty reply gives board mode 11 its heading but no entries. An "ERROR" reply on mode
        // 4 is expected to show the given escaped text.
        reply[0] = "";
        key(screen, -6, 11);
        String board = waitForText(screen, "\u603b\u79ef\u5206\u699c");
        assertTrue(board, board.indexOf("Tom7") < 0);
        back(screen, game);

        reply[0] = "ERROR";
        game.keyPressed(-6);
        Emulator.waitForCurrent(screen);
        key(screen, -6, 4);
        waitForText(screen, "\u76ee\u524d\u6ca1\u6709\u73a9\u5bb6");
        back(screen, game);
        moved.stop(0);
    }
}
