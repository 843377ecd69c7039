/*
 * Runs a score screen for a MIDP game: it shows the stored high score, records a new record under
 * a player name, uploads it with a phone number over HTTP POST, and pages through ranking lists
 * returned by the server. A background thread started by showResult or showRanking polls every 100
 * ms, acts on the last key stored by keyPressed, and moves between numbered modes that paint uses
 * to pick the screen. Name and phone number are typed on Forms whose commands come back through
 * commandAction. Persistent state lives in two record stores, one holding name, password, high
 * score and a timestamp, the other a single uploaded flag.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the canvas, the polling thread and the command listener for its own forms, so the UI
 * thread and the worker thread share all instance fields, with no locking.
 */
public final class ScoreCanvas extends FullCanvas implements Runnable, CommandListener {
    private static Font font = Font.getDefaultFont();
    private int canvasHeight;
    private int canvasWidth;
    private Display display;
    private Displayable previous;
    /**
     * Room for two text lines plus margin per ranking entry. With a 14-pixel font this is 34
     * pixels.
     */
    private int rowHeight = 2 * font.getHeight() + 6;
    private boolean loaded = false;
    private boolean running = false;
    private int rowsPerPage;
    private TextField nameField;
    private TextField phoneField;
    /**
     * Commands are compared by identity in commandAction, so each form has to be given these same
     * two instances.
     */
    private Command okCommand = new Command("\u786e\u5b9a", Command.OK,
            1);
    private Command cancelCommand = new Command("\u53d6\u6d88", Command.BACK,
            1);
    private Form form;
    /**
     * 1 while the name form is showing, 2 while the phone form is showing. It is never reset, so
     * commandAction keeps handling the last form type.
     */
    private int inputState;
    private int buttonHeight = font.getHeight() + 4;
    private int buttonWidth = font.stringWidth("\u8fd4\u56de") + 2;
    private String uploadPath = "/scorewithprize/upload.aspx";
    private String downloadPath = "/scorewithprize/download.aspx";
    /**
     * Set once when the score store is first created (record 4) and later reloaded. It is sent as
     * the "mc" value and inside the upload payload.
     */
    private long timestamp;
    private int gameId;
    private int score;
    private int highScore;
    private String playerName = "";
    private String payload;
    private String requestBody;
    private String phoneNumber = "";
    private String password = "123456";
    /**
     * Three strings per ranking entry (left label, then two right-hand lines), or exactly three
     * message lines when nothing was loaded.
     */
    private String[] rows;
    /**
     * Static so loadFlag and saveFlag can reach it. It is true only after a successful upload,
     * either in this run or one persisted in the flag store.
     */
    public static boolean uploaded;
    public static boolean inGame = false;
    public static boolean fresh = false;
    private int maxEntries = 5;
    /**
     * Index of the last entry to draw, not a page number. The highest page is lastPage /
     * rowsPerPage. A value of -1 means no entries.
     */
    private int lastPage = 5;
    private HttpConnection connection = null;
    private OutputStream output = null;
    private InputStream input = null;
    /**
     * Host and port used for every request. sendPost overwrites it after a 302, so later requests
     * keep going to the redirected host.
     */
    private String onlineHost = "www.scoreserver.example:80";
    private String redirectPath = null;
    /**
     * Set by keyPressed on the UI thread and cleared by run after each tick, so only the latest
     * key pressed within a 100 ms tick is acted on.
     */
    private int keyAction;
    private int keyCode;
    private int page;
    private int animTick;
    /**
     * Screen state read by run and paint: 0 high score, 1 game result, 2 upload then ranking, 3
     * ranking query, 4 game ranking, 8 nothing-uploaded notice, 9 phone entry, 10 overall query,
     * 11 overall ranking.
     */
    public int mode = 0;
    private boolean useTestServer = false;
    private boolean newRecord = false;
    private static boolean onlineReady;

    /**
     * Computes layout, loads the uploaded flag, and then either creates or reads the "score"
     * store.
     */
    public ScoreCanvas(Display display, Displayable previous) {
        this.display = display;
        this.previous = previous;
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        // Leaves about 60 pixels for the title and buttons. For example, height 208 with rowHeight
        // 34 gives (208 - 60) / 34 = 4 entries per page.
        this.rowsPerPage = (this.canvasHeight - 60) / this.rowHeight;
        // Must run before the store is read, because the else branch derives fresh from the
        // uploaded flag that loadFlag sets.
        loadFlag();
        try {
            RecordStore rs = RecordStore.openRecordStore("score", true);
            // On first run, creates records 1 to 4 in this order: empty name, password, high score
            // "0", creation timestamp. Later code relies on these record ids.
            if (rs.getNumRecords() <= 0) {
                fresh = true;
                this.playerName = "";
                byte[] buf1 = this.playerName.getBytes();
                rs.addRecord(buf1, 0, buf1.length);
                byte[] pwd = this.password.getBytes();
                rs.addRecord(pwd, 0, pwd.length);
                byte[] buf2 = String.valueOf(0).getBytes();
                rs.addRecord(buf2, 0, buf2.length);
                this.timestamp = System.currentTimeMillis();
                String num = String.valueOf(this.timestamp);
                byte[] buf3 = num.getBytes();
                rs.addRecord(buf3, 0, buf3.length);
            } else {
                // An existing store counts as fresh until an upload has been recorded.
                fresh = (!uploaded);
                byte[] buf2 = rs.getRecord(3);
                String num = new String(buf2).trim();
                this.highScore = Integer.parseInt(num);
                byte[] buf3 = rs.getRecord(4);
                num = new String(buf3).trim();
                this.timestamp = Long.parseLong(num);
            }

            // Any failure while opening or parsing is swallowed, leaving highScore at 0 and
            // timestamp at 0.
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Enters mode 1 after a game. newRecord compares against the high score loaded in the
     * constructor, and the name is cleared so one must be entered again.
     */
    public final void showResult(int gameId, int score) {
        this.page = 0;
        this.animTick = 0;
        this.gameId = gameId;
        this.score = score;
        this.playerName = "";
        this.mode = 1;
        inGame = true;
        this.newRecord = (score > this.highScore);
        onlineReady = false;

        // Sets running before starting the thread so the loop in run enters at once. Each call
        // starts a new thread, and returnToMenu is what ends the loop.
        this.running = true;
        new Thread(this).start();
        this.display.setCurrent(this);
    }

    /**
     * Enters mode 0 outside a game. inGame is false here, so the fire key can move on to a ranking
     * query.
     */
    public final void showRanking(int gameId) {
        this.gameId = gameId;
        this.score = 0;
        this.page = 0;
        this.animTick = 0;
        this.mode = 0;
        inGame = false;
        onlineReady = false;

        this.running = true;
        new Thread(this).start();
        this.display.setCurrent(this);
    }

    /**
     * Each 100 ms tick resets paging on a mode change, repaints synchronously, then handles the
     * pending key or network step for the current mode and clears the key fields.
     */
    public final void run() {
        int lastMode = 0;

        while (this.running) {
            this.animTick += 1;
            // lastMode is updated after painting, so a mode changed during the previous tick
            // resets page to 0 before the new screen is first drawn.
            if (lastMode != this.mode) {
                this.page = 0;
            }
            repaint();
            // Forces the paint to finish before the state below is changed, so each frame matches
            // the mode that was just handled.
            serviceRepaints();
            lastMode = this.mode;
            switch (this.mode) {
                case 0:
                    // returnToMenu only clears running, so the rest of this tick still runs before
                    // the loop exits.
                    if (this.keyCode == -7) {
                        returnToMenu();
                    }
                    if ((this.keyAction == FIRE) || (this.keyCode == -6)) {
                        // During a game session, fire never leaves this screen. Otherwise a player
                        // without an upload gets the notice in mode 8 instead of a query.
                        if (inGame) {
                            break;
                        }
                        if (!fresh) {
                            this.mode = 3;
                        }
                        else {
                            this.mode = 8;
                        }
                    }

                    break;
                case 1:
                    if (this.keyCode == -7) {
                        returnToMenu();
                    }
                    if (this.newRecord) {
                        // Key code -6 confirms: with no name it opens the name form, otherwise it
                        // saves the score as record 3 and moves on to phone entry.
                        if (this.keyCode == -6) {
                            if ((this.playerName == " ")
                                    || (this.playerName.length() == 0)) {
                                showNameInput();
                            } else {
                                try {
                                    RecordStore rs = RecordStore.openRecordStore(
                                            "score", true);

                                    // highScore is updated in memory before the store write, so it
                                    // changes even if the write fails.
                                    this.highScore = this.score;
                                    String num = new StringBuffer().append(
                                            this.highScore).toString();
                                    num = num.trim();
                                    byte[] buf2 = num.getBytes();
                                    rs.setRecord(3, buf2, 0, buf2.length);
                                    rs.closeRecordStore();
                                } catch (Exception e) {
                                }
                                this.mode = 9;
                            }
                        }
                        if (this.keyAction == FIRE)
                            showNameInput();
                    }
                    break;
                case 2:
                case 3:
                    // Shared by upload (mode 2) and plain query (mode 3): both post the upload
                    // first, then request the ranking for this gameId.
                    boolean error2 = false;
                    // Fields are joined with underscores, so a name holding '_' would change the
                    // field count. validateName only allows letters and digits.
                    this.payload = ("ZZ 0*" + "SCO_" + String.valueOf(this.timestamp)
                            + "_" + String.valueOf(this.gameId) + "_"
                            + "N7210" + "_" + String.valueOf(this.score) + "_"
                            + this.playerName + "_" + this.password);
                    this.requestBody = ("phone=" + String
                            .valueOf(this.phoneNumber) + "&str=" + this.payload);
                    try {
                        postRequest(this.uploadPath, this.requestBody);
                    } catch (Exception e) {
                        error2 = true;
                    }
                    // In mode 3 an upload failure is ignored and the ranking download is still
                    // tried.
                    if ((this.mode == 3)) {
                        error2 = false;
                    }
                    if (error2) {
                        this.rows = new String[3];
                        this.rows[0] = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25";
                        this.rows[1] = "\u8bf7\u68c0\u67e5\u624b\u673a\u8bbe";
                        this.rows[2] = "\u7f6e\uff0c\u7136\u540e\u518d\u8bd5\uff01";
                        this.loaded = false;
                        this.mode = 4;
                    } else {
                        error2 = false;
                        String result = null;

                        this.requestBody = ("mc=" + String
                                .valueOf(this.timestamp) + "&score="
                                + String.valueOf(this.score) + "&gameid="
                                + String.valueOf(this.gameId));
                        try {
                            result = postRequest(this.downloadPath,
                                    this.requestBody);
                        } catch (Exception e) {
                            error2 = true;
                            e.printStackTrace();
                        }
                        if (error2) {
                            this.rows = new String[3];
                            this.rows[0] = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25";
                            this.rows[1] = "\u8bf7\u68c0\u67e5\u624b\u673a\u8bbe";
                            this.rows[2] = "\u7f6e\uff0c\u7136\u540e\u518d\u8bd5\uff01";
                            this.loaded = false;
                            this.mode = 4;
                        } else {
                            this.loaded = true;
                            // parseRanking must run while mode is still 2 or 3, because it picks
                            // the footer rows from the current mode. Setting mode 4 first would
                            // drop them.
                            parseRanking(result);

                            inGame = false;
                            // Only a real upload in mode 2 marks the player as uploaded and
                            // persists that, so later mode 0 presses go straight to mode 3.
                            if (this.mode == 2) {
                                uploaded = true;
                                saveFlag();
                                fresh = false;
                            }
                            this.mode = 4;
                        }
                    }
                    break;
                case 4:
                    // From the game ranking, fire or key code -6 fetches the overall ranking (mode
                    // 10), and key code -7 returns to the high-score screen.
                    if ((this.keyAction == FIRE) || (this.keyCode == -6))
                        this.mode = 10;
                    if (this.keyCode == -7) {
                        this.mode = 0;
                    }
                    if ((this.keyAction == UP) && (this.page > 0))
                        this.page -= 1;
                    // Paging is limited to 0..lastPage / rowsPerPage. For example, lastPage 5 with
                    // 4 rows per page allows pages 0 and 1.
                    if ((this.keyAction == DOWN)
                            && (this.page < this.lastPage / this.rowsPerPage))
                        this.page += 1;
                    break;
                case 8:
                    if ((this.keyAction == FIRE) || (this.keyCode == -6))
                        this.mode = 0;
                    break;
                case 9:
                    // Key code -6 uploads if a phone number is already set, otherwise it opens the
                    // phone form. Fire always reopens the form so the number can be edited.
                    if (this.keyCode == -6) {
                        if ((this.phoneNumber == "")
                                || (this.phoneNumber.length() == 0)) {
                            showPhoneInput();
                        } else
                            this.mode = 2;
                    }
                    if (this.keyAction == FIRE) {
                        showPhoneInput();
                    }
                    if (this.keyCode == -7) {
                        this.mode = 1;
                    }
                    break;
                case 10:
                    boolean error3 = false;
                    String result = null;

                    // Unlike modes 2 and 3, this query sends a fixed game id instead of gameId.
                    this.requestBody = ("mc=" + String.valueOf(this.timestamp)
                            + "&score=" + String.valueOf(this.score) + "&gameid="
                            + "135");
                    try {
                        result = postRequest(this.downloadPath, this.requestBody);
                    } catch (Exception e) {
                        error3 = true;
                    }
                    if (error3) {
                        this.rows = new String[3];
                        this.rows[0] = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25";
                        this.rows[1] = "\u8bf7\u68c0\u67e5\u624b\u673a\u8bbe";
                        this.rows[2] = "\u7f6e\uff0c\u7136\u540e\u518d\u8bd5\uff01";
                        // Success and failure both go to mode 11. paint chooses ranking rows or
                        // the three message lines through onlineReady.
                        onlineReady = false;

                        this.mode = 11;
                    } else {
                        parseRanking(result);
                        onlineReady = true;
                        this.mode = 11;
                    }
                    break;
                case 11:
                    if (this.keyCode == -7) {
                        this.mode = 0;
                    }
                    if ((this.keyAction == UP) && (this.page > 0))
                        this.page -= 1;
                    if ((this.keyAction == DOWN)
                            && (this.page < this.lastPage / this.rowsPerPage))
                        this.page += 1;
                    break;
            }
            // Clearing here makes each key press act once, even though the loop keeps running.
            this.keyAction = 0;
            this.keyCode = 0;
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        }
        // Reached after returnToMenu clears running. The next showResult or showRanking starts a
        // fresh thread.
        this.running = false;
    }

    /**
     * Clears the background, draws the screen for the current mode, then a double border. Anchor
     * 20 is LEFT|TOP and 17 is HCENTER|TOP.
     */
    public final void paint(Graphics g) {
        g.setColor(8623811);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight + 20);
        g.setColor(0);
        switch (this.mode) {
            case 0:
                g.setColor(0);
                g.drawString("\u6700\u9ad8\u5206:", 6, 30, 20);
                // Right-aligns the number by subtracting its width from the canvas width, less a
                // 15-pixel margin.
                g.drawString(" " + this.highScore, this.canvasWidth
                        - font.stringWidth(String.valueOf(this.highScore))
                        - 15, 30 + font.getHeight() + 2, 20);
                // The left button is hidden during a game session, matching run, which ignores
                // fire then.
                if (!inGame) {
                    drawButton(this.buttonWidth / 2 + 3, this.canvasHeight
                            - this.buttonHeight - 2, "\u67e5\u770b",
                            g);
                }
                drawButton(this.canvasWidth - this.buttonWidth / 2 - 3,
                        this.canvasHeight - this.buttonHeight - 2,
                        "\u8fd4\u56de", g);
                break;
            case 1:
                g.setColor(0);
                if (this.newRecord) {
                    g.drawString("\u7834\u7eaa\u5f55:", 10, 10, 20);
                    g.drawString(" " + this.score, this.canvasWidth
                            - font.stringWidth(String.valueOf(this.score))
                            - 15, 10 + font.getHeight() + 2, 20);
                    g.drawString("\u8bf7\u8f93\u5165\u59d3\u540d:", 10,
                            30 + font.getHeight() + 2, 20);
                    g.setColor(16316664);
                    g.fillRect(5, 53 + font.getHeight() + 2, this.canvasWidth - 10,
                            20);
                    g.setColor(0);
                    g.drawString(this.playerName, this.canvasWidth / 2,
                            58 + font.getHeight(), 17);
                    drawButton(this.buttonWidth / 2 + 3, this.canvasHeight
                            - this.buttonHeight - 2, "\u786e\u5b9a", g);
                } else {
                    g.drawString("\u6ca1\u7834\u7eaa\u5f55:", 10, 10, 20);
                    g.drawString(" " + this.score, this.canvasWidth
                            - font.stringWidth(String.valueOf(this.score))
                            - 15, 10 + font.getHeight() + 2, 20);
                    g.drawString("\u6700\u9ad8\u5206:", 10,
                            30 + font.getHeight() + 2, 20);
                    g.drawString(" " + this.highScore, this.canvasWidth
                            - font.stringWidth(String.valueOf(this.highScore))
                            - 15, 30 + 2 * (font.getHeight() + 2), 20);
                }
                drawButton(this.canvasWidth - this.buttonWidth / 2 - 3,
                        this.canvasHeight - this.buttonHeight - 2,
                        "\u8fd4\u56de", g);
                break;
            case 2:
            case 3:
            case 10:
                // Picks the first waiting message for an upload (mode 2) and the second for either
                // query mode.
                int mode = (this.mode == 2) ? 0 : 1;
                g.setColor(0);
                g.drawString(new String[]{"正在上传成绩", "正在查询高分"}[mode],
                        this.canvasWidth / 2, this.canvasHeight / 2 - 30,
                        17);
                g.drawString("请稍候......", this.canvasWidth / 2,
                        this.canvasHeight / 2, 17);
                break;
            case 4:
            case 11:
                // Mode 4 uses the instance loaded flag and mode 11 uses the static onlineReady.
                // When false, rows holds the three message lines.
                boolean loaded = false;
                if (this.mode == 4)
                    loaded = this.loaded;
                else {
                    loaded = onlineReady;
                }
                if (!loaded)
                    for (int i = 0; i < this.rows.length; i++) {
                        g.drawString(this.rows[i], this.canvasWidth / 2,
                                this.canvasHeight / 2 - 50 + i * 20, 17);
                    }
                else {
                    g.setColor(13359346);
                    if (this.mode == 11)
                        g.drawString("总积分榜", this.canvasWidth / 2, 4,
                                17);
                    else {
                        g.drawString("网络积分榜", this.canvasWidth / 2, 4,
                                17);
                    }
                    // Draws entries page*rowsPerPage up to the end of the page, but never past
                    // lastPage. With lastPage -1 from an empty reply nothing is drawn.
                    for (int i = this.page * this.rowsPerPage; (i < this.lastPage + 1)
                            && (i < this.page * this.rowsPerPage
                            + this.rowsPerPage); i++) {
                        g.setColor(13359346);
                        g.fillRect(5, 30 + 2
                                        + (i - this.page * this.rowsPerPage)
                                        * this.rowHeight, this.canvasWidth - 10,
                                this.rowHeight - 4);
                        g.setColor(1191025);
                        g.drawRect(5, 30 + 2
                                        + (i - this.page * this.rowsPerPage)
                                        * this.rowHeight, this.canvasWidth - 10,
                                this.rowHeight - 4);
                        g.setColor(0);
                        g.drawString(this.rows[(i * 3)], 8, 30 + 9
                                + (i - this.page * this.rowsPerPage)
                                * this.rowHeight, 20);
                        g.setColor(0);
                        g.drawString(this.rows[(i * 3 + 1)],
                                this.canvasWidth / 2 + 2, 30 + 4
                                        + (i - this.page * this.rowsPerPage)
                                        * this.rowHeight, 17);
                        g.drawString(this.rows[(i * 3 + 2)],
                                this.canvasWidth / 2 + 2, 30 + 4
                                        + font.getHeight()
                                        + (i - this.page * this.rowsPerPage)
                                        * this.rowHeight, 17);
                    }

                    // The arrows are shown only when another page exists in that direction. They
                    // move one pixel each tick through animTick % 3.
                    if (this.page > 0) {
                        drawArrow(this.canvasWidth / 2,
                                23 + this.animTick % 3, g, true);
                    }
                    if (this.page < this.lastPage / this.rowsPerPage) {
                        drawArrow(this.canvasWidth / 2, 36 + this.rowsPerPage
                                        * this.rowHeight - this.animTick % 3, g,
                                false);
                    }
                    // Only the game ranking offers the button that leads to the overall ranking,
                    // matching mode 4's fire handling in run.
                    if (this.mode == 4) {
                        drawButton(3 * this.buttonWidth / 4 + 3,
                                this.canvasHeight - this.buttonHeight - 2,
                                "总分榜", g);
                    }
                }

                drawButton(this.canvasWidth - this.buttonWidth / 2 - 3,
                        this.canvasHeight - this.buttonHeight - 2,
                        "\u8fd4\u56de", g);
                break;
            case 8:
                g.setColor(0);
                g.drawString("你没有上传", this.canvasWidth / 2,
                        this.canvasHeight / 2 - 30, 17);
                g.drawString("过记录", this.canvasWidth / 2, this.canvasHeight / 2,
                        17);

                drawButton(this.buttonWidth / 2 + 3,
                        this.canvasHeight - this.buttonHeight - 2,
                        "确定", g);
                break;
            case 9:
                g.drawString("请输入", 20, 10, 20);
                g.drawString("手机号码:", 20, 30, 20);
                drawButton(this.buttonWidth / 2 + 3,
                        this.canvasHeight - this.buttonHeight - 2,
                        "上传", g);
                drawButton(this.canvasWidth - this.buttonWidth / 2 - 3,
                        this.canvasHeight - this.buttonHeight - 2,
                        "返回", g);
                g.setColor(16316664);

                g.fillRect(5, 53 + font.getHeight() + 2, this.canvasWidth - 10,
                        20);
                g.setColor(0);
                g.drawString(this.phoneNumber, this.canvasWidth / 2,
                        58 + font.getHeight(), 17);
        }
        g.setColor(1191025);
        g.drawRect(0, 0, this.canvasWidth - 1, this.canvasHeight - 1);
        g.drawRect(1, 1, this.canvasWidth - 3, this.canvasHeight - 3);
        g.setClip(0, 0, 176, 208);
        g.setColor(16711680);
    }

    /**
     * Runs on the UI thread and only stores the key. The worker thread reads it on its next tick.
     */
    public final void keyPressed(int keyCode) {
        this.keyAction = getGameAction(keyCode);
        this.keyCode = keyCode;
    }

    /**
     * Closes input, output and connection in that order and nulls each, so calling it again or
     * with nothing open does nothing.
     */
    private void closeConnection() throws Exception {
        if (this.input != null) {
            this.input.close();
            this.input = null;
        }
        if (this.output != null) {
            this.output.close();
            this.output = null;
        }
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }

    /**
     * Follows redirects, reads the whole reply body into memory and decodes it as UTF-8. The
     * finally block closes the connection on success and on failure.
     */
    private String postRequest(String path, String body) throws IOException {
        try {
            try {
                // Repeat at the new location while the server answers with a redirect
                while (sendPost(path, body))
                    path = this.redirectPath;
            } catch (Exception e) {
                // Any failure while connecting is rethrown as IOException. Callers in run treat
                // any exception as a network failure.
                throw new IOException(e.toString());
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream(1000);

            int ch;
            // Reads one byte at a time until end of stream. The 1000-byte buffer grows as needed.
            while ((ch = this.input.read()) != -1) {
                buf.write(ch);
            }
            byte[] buf2 = buf.toByteArray();
            int len = buf2.length;
            return new String(buf2, 0, len, "UTF-8");
        } finally {
            try {
                closeConnection();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens a POST to onlineHost plus path, sends the form body and returns true on a 302 after
     * taking the new host and path from Location. Any other status returns false, with input left
     * open for postRequest to read.
     */
    private boolean sendPost(String path, String body) throws Exception {
        try {
            // Closes any connection from a previous redirect step before opening a new one.
            closeConnection();
        } catch (Exception ignored) {
        }
        // In test mode the request goes to a fixed gateway address, and the real host is passed in
        // the X-Online-Host header.
        if (this.useTestServer) {
            this.connection = ((HttpConnection) Connector.open("http://10.0.0.172:80" + path));

            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("X-Online-Host", this.onlineHost);
        } else {
            this.connection = ((HttpConnection) Connector
                    .open("http://" + this.onlineHost + path));

            this.connection.setRequestMethod("POST");
        }

        this.connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");

        this.connection.setRequestProperty("Connection", "close");

        this.connection.setRequestProperty("Pragma", "no-cache");

        this.output = this.connection.openOutputStream();
        this.output.write(body.getBytes());

        // The response code is read only after the body is written and the input stream is opened.
        this.input = this.connection.openInputStream();
        int responseCode = this.connection.getResponseCode();
        if (responseCode == 302) {
            // Split the redirect location into host and path after "http://"
            this.redirectPath = this.connection.getHeaderField("Location")
                    .trim();

            this.onlineHost = this.redirectPath.substring(7,
                    this.redirectPath.length());
            int end = this.onlineHost.indexOf("/");

            this.onlineHost = this.redirectPath.substring(7, end + 7);
            this.redirectPath = this.redirectPath.substring(end + 7,
                    this.redirectPath.length());
            return true;
        }
        return false;
    }

    /**
     * Handles OK and Cancel from the form named by inputState. Cancel keeps the old value. Both
     * return to this canvas and drop the form.
     */
    public final void commandAction(Command command, Displayable displayable) {
        switch (this.inputState) {
            case 1:
                if (command == this.okCommand) {
                    // An invalid name returns without leaving the form. The alert shown by
                    // validateName then goes back to the form.
                    if (!validateName()) return;
                    // Trimmed here, so playerName is empty only when the field was empty.
                    this.playerName = nameField
                            .getString().trim();
                } else if (command != this.cancelCommand) {
                    return;
                }

                break;
            case 2:
                if (command == this.okCommand) {
                    // Stored untrimmed. The field's NUMERIC constraint limits the input to digits.
                    this.phoneNumber = this.phoneField.getString();
                } else if (command != this.cancelCommand) {
                    return;
                }

                break;
            default:
                return;
        }
        this.display.setCurrent(this);
        this.form = null;
    }

    /**
     * Accepts a non-empty name made only of ASCII letters and digits. For example, "ab12" passes
     * and "ab 1" fails. On failure it shows a two-second alert and returns false.
     */
    private boolean validateName() {
        String name = this.nameField.getString();
        boolean ok = true;

        if (name.length() == 0) {
            ok = false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((((c < '0') || (c > '9'))) && (((c < 'a') || (c > 'z')))
                    && (((c < 'A') || (c > 'Z'))))
                ok = false;
        }
        if (!ok) {
            Alert a = new Alert(
                    "\u9519\u8bef\uff01",
                    "\u7528\u6237\u540d\u53ea\u80fd\u7531\u82f1\u6587\u5b57\u6bcd\u548c\u6570\u5b57\u7ec4\u6210\uff0c\u8bf7\u6b63\u786e\u8f93\u5165\u60a8\u7684\u7528\u6237\u540d\uff0c\u7136\u540e\u518d\u8bd5\uff01",
                    null, null);
            a.setTimeout(2000);
            this.display.setCurrent(a);
        }
        return ok;
    }

    private void showNameInput() {
        // Prefilled with the current name. The maximum is 8 characters, and constraint 0 is
        // TextField.ANY, with the allowed characters checked in validateName.
        this.nameField = new TextField("\u59d3\u540d:",
                this.playerName, 8, 0);
        this.form = new Form("\u8f93\u5165\u59d3\u540d");

        this.form.append(this.nameField);
        this.form
                .append("\u59d3\u540d\u662f\u7531\u82f1\u6587\u5b57\u7b26\u548c\u6570\u5b57\u7ec4\u6210\uff0c\u4e0d\u8d85\u8fc78\u4e2a\u5b57\u7b26\u3002\n");
        this.form.addCommand(this.okCommand);
        this.form.addCommand(this.cancelCommand);
        // Set before the form is shown so commandAction knows which field to read.
        this.inputState = 1;
        this.display.setCurrent(this.form);
        this.form.setCommandListener(this);
    }

    private void showPhoneInput() {
        // Maximum 11 characters. Constraint 2 is TextField.NUMERIC.
        this.phoneField = new TextField(
                "\u624b\u673a\u53f7\u7801:", this.phoneNumber, 11, 2);
        this.form = new Form("\u8f93\u5165\u624b\u673a\u53f7\u7801");

        this.form.append(this.phoneField);
        this
                .form
                .append("\u624b\u673a\u53f7\u7801\u662f\u7531\u6570\u5b57\u7ec4\u6210\uff0c\u4e0d\u8d85\u8fc711\u4e2a\u5b57\u7b26\u3002\n");
        this.form.addCommand(this.okCommand);
        this.form.addCommand(this.cancelCommand);
        this.inputState = 2;
        this.display.setCurrent(this.form);
        this.form.setCommandListener(this);
    }

    /**
     * Draws a four-row triangle from 1-pixel-wide rows. Upward arrows have their tip at y and
     * widen downward, and downward arrows have their tip at y and widen upward.
     */
    private static void drawArrow(int x, int y, Graphics g, boolean pointingUp) {
        if (pointingUp) {
            g.fillRect(x, y, 1, 1);
            g.fillRect(x - 1, y + 1, 3, 1);
            g.fillRect(x - 1, y + 2, 3, 1);
            g.fillRect(x - 2, y + 3, 5, 1);
        } else {
            g.fillRect(x, y, 1, 1);
            g.fillRect(x - 1, y - 1, 3, 1);
            g.fillRect(x - 1, y - 2, 3, 1);
            g.fillRect(x - 2, y - 3, 5, 1);
        }
    }

    /**
     * Centres the text at x with its top at y on a filled box. The box widens to 1.5 times
     * buttonWidth when the text is at least as wide as the default box.
     */
    private void drawButton(int x, int y, String text, Graphics g) {
        int width = this.buttonWidth;
        if (font.stringWidth(text) >= width) {
            width = 3 * width / 2;
        }
        g.setColor(1191025);
        // The box's left edge is half the text width left of x, so wide labels still begin inside
        // the box.
        g.fillRect(x - font.stringWidth(text) / 2 - 1, y - 1, width,
                this.buttonHeight);
        g.setColor(16777215);
        g.drawRect(x - font.stringWidth(text) / 2 - 1, y - 2, width,
                this.buttonHeight);
        g.drawString(text, x, y, 17);
    }

    /**
     * Turns a reply into entry rows. Text before the third ':' supplies myTopScore, myTopRank and
     * myRank, told apart by colon and '|' counts. Everything after the third colon becomes the
     * '|'-separated list, unless a 'P' marker two places before a ':' set simple.
     */
    private void parseRanking(String s) {
        if (s.length() == 0) {
            // no rows to show
            this.lastPage = -1;
            return;
        }
        char[] buf = s.toCharArray();
        int parseNumber = 0;
        int cutNumber = 0;
        String myTopScore = "";
        String myTopRank = "";
        String myRank = "";
        String list = "";
        boolean simple = false;

        for (int i = 0; i < buf.length; i++) {
            // A 'P' or 'R' two places before a ':' starts a marked field, and its three characters
            // are skipped.
            if (buf[i] == 'P') {
                if (i + 2 < buf.length && buf[(i + 2)] == ':') {
                    simple = true;
                    i += 3;
                }
            }
            if (buf[i] == 'R') {
                if (i + 2 < buf.length && buf[(i + 2)] == ':') {
                    i += 3;
                }
            }
            // Only the first three colons are counted. The third one also skips the character
            // right after it.
            if (buf[i] == ':' && parseNumber < 3) {
                parseNumber++;
                if (parseNumber == 3) i++;
            }
            if (buf[i] == '|') cutNumber++;
            // Markers, separators and line breaks are never copied into the three value strings.
            // The character codes 80 and 84 are 'P' and 'T'.
            if ((buf[i] != '|') && (buf[i] != ':') && (buf[i] != 80)
                    && (buf[i] != 84) && (buf[i] != '\n') && (buf[i] != '\r')) {
                if ((parseNumber == 1) && (cutNumber == 1)) {
                    myTopScore = myTopScore + buf[i];
                }
                if ((parseNumber == 2) && (cutNumber == 1)) {
                    myTopRank = myTopRank + buf[i];
                }
                if ((parseNumber == 2) && (cutNumber == 2)) {
                    myRank = myRank + buf[i];
                }
            }
            if ((!simple) && (parseNumber == 3) && (buf[i] != '\n')
                    && (buf[i] != '\r')) {
                list = list + buf[i];
            }
        }
        // Room for up to maxEntries entries plus a footer at three strings each. A longer list
        // would run past the array.
        this.rows = new String[this.maxEntries * 4];

        if (list.length() != 0) {
            int index = list.indexOf('|');
            int i = 0;
            // Stores each piece that ends with '|'. Text after the last '|' is dropped. For
            // example, "a|b|c|d|e|f|" fills rows 0 to 5 and stops with i = 5.
            while (index < list.length()) {
                this.rows[i] = list.substring(0, index);
                list = list.substring(index + 1);
                index = list.indexOf('|');
                if (index == -1) {
                    break;
                }
                i++;
            }
            // i is the index of the last stored piece, so i / 3 is the last full entry. In the
            // example, 5 / 3 = 1 gives entries 0 and 1.
            this.lastPage = (i / 3);
            // After an upload a footer entry with the player's rank is added, and after a query a
            // footer with top score and top rank is added. Each footer raises lastPage by one.
            if (this.mode == 2) {
                this.lastPage += 1;
                this.rows[(this.lastPage * 3)] = "";
                this.rows[(this.lastPage * 3 + 1)] = "\u60a8\u7684\u6392\u540d\uff1a";
                this.rows[(this.lastPage * 3 + 2)] = ("\u7b2c " + myRank);
            }
            if ((this.mode == 3) || (this.mode == 10)) {
                this.lastPage += 1;
                this.rows[(this.lastPage * 3)] = "";
                this.rows[(this.lastPage * 3 + 1)] = ("\u60a8\u6700\u9ad8\u5206:" + myTopScore);
                this.rows[(this.lastPage * 3 + 2)] = ("\u6700\u9ad8\u6392\u540d:" + myTopRank);
            }
        } else {
            // An empty list becomes one entry of three message strings at index 0.
            this.lastPage = 0;
            this.rows[0] = " ";
            this.rows[1] = "\u76ee\u524d\u6ca1\u6709\u73a9\u5bb6";
            this.rows[2] = "\u4e0a\u4f20\u8fc7\u6210\u7ee9.";
        }
    }

    /**
     * Reads the uploaded flag from record 1 of the "lxx" store. A zero first byte means an upload
     * was done, and any other value leaves uploaded as it was. On first run it writes {1, 1}.
     */
    private static void loadFlag() {
        try {
            RecordStore rs = RecordStore.openRecordStore("lxx", true);
            if (rs.getNumRecords() <= 0) {
                byte[] flag = new byte[2];
                flag[0] = 1;
                flag[1] = 1;
                rs.addRecord(flag, 0, flag.length);
            } else {
                byte[] data = null;
                data = rs.getRecord(1);
                if (data[0] == 0) {
                    uploaded = true;
                }
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Overwrites record 1 with 0 when uploaded, else 1. It depends on loadFlag having created that
     * record, and any failure is swallowed.
     */
    private static void saveFlag() {
        try {
            RecordStore rs = RecordStore.openRecordStore("lxx", true);
            byte[] flag = new byte[2];

            flag[0] = (byte) (uploaded ? 0 : 1);
            flag[1] = 0;
            rs.setRecord(1, flag, 0, flag.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }
    /**
     * Clears running so the worker loop ends after its current tick, and gives the display back to
     * the screen passed to the constructor.
     */
    private void returnToMenu()
    {
    	running=false;
    	mode=0;
    	 display.setCurrent(previous);
    }
}
