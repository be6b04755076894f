import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the canvas and serves it texts and resource files, and the settings and the
 * high-score table, which it keeps together in one record store.
 */
public class ResourceLoader extends MIDlet {
    /** Texts and sprite tables, one "id=text" entry a line. */
    static final String TEXT_FILE = "/text.txt";
    /** Packed resources: a format byte, then entries of int id, int length and the data. */
    static final String PACK_FILE = "/res.pak";
    static final String SETTINGS_STORE = "settings";
    static final int MAX_SCORES = 5;
    /** The code has no name entry, so every new high score gets this name. */
    static final String SCORE_NAME = "PLAYER";

    static Random rnd = new Random();
    static int packFormat;

    public int scoreCount;
    public String[] scoreNames = new String[MAX_SCORES];
    public int[] scoreValues = new int[MAX_SCORES];
    public boolean soundEnabled;
    public boolean musicEnabled;
    public boolean vibrationEnabled;
    public boolean extraEnabled;

    GameCanvas canvas;
    Hashtable texts;
    Hashtable settings;

    public ResourceLoader() {
        texts = parseLines(readFile(TEXT_FILE));
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(SETTINGS_STORE, true);
            if (rs.getNumRecords() > 0) data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
            log("settings: " + e);
        }
        settings = parseLines(data);
        String value;
        while (scoreCount < MAX_SCORES && (value = loadSetting("score" + scoreCount)) != null) {
            scoreValues[scoreCount] = Integer.parseInt(value);
            scoreNames[scoreCount] = loadSetting("name" + scoreCount);
            scoreCount++;
        }
    }

    /** Splits UTF-8 "key=value" lines into a table; numeric keys become Integers. */
    static Hashtable parseLines(byte[] data) {
        Hashtable table = new Hashtable();
        if (data == null) return table;
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (IOException e) {
            text = new String(data);
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) end = text.length();
            String line = text.substring(start, end);
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            int eq = line.indexOf('=');
            if (eq > 0) {
                String key = line.substring(0, eq);
                char c = key.charAt(0);
                if (c >= '0' && c <= '9') {
                    table.put(new Integer(Integer.parseInt(key)), line.substring(eq + 1));
                } else {
                    table.put(key, line.substring(eq + 1));
                }
            }
            start = end + 1;
        }
        return table;
    }

    protected void startApp() {
        if (canvas == null) {
            try {
                canvas = new GameCanvas(this);
                canvas.loadOptions();
                canvas.setState(GameCanvas.STATE_LOADING);
            } catch (IOException e) {
                log("start: " + e);
            }
        }
    }

    protected void pauseApp() { }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) canvas.saveOptions();
        notifyDestroyed();
    }

    public String getText(int id) {
        return (String) texts.get(new Integer(id));
    }

    public void log(String message) {
        System.out.println(message);
    }

    public String loadSetting(String key) {
        return (String) settings.get(key);
    }

    /** Sets a setting; with store set, the whole table is written to the record store. */
    public void saveSetting(String key, String value, boolean store) {
        settings.put(key, value);
        if (!store) return;
        StringBuffer buffer = new StringBuffer();
        for (Enumeration e = settings.keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            buffer.append(k).append('=').append(settings.get(k)).append('\n');
        }
        try {
            byte[] data = buffer.toString().getBytes("UTF-8");
            RecordStore rs = RecordStore.openRecordStore(SETTINGS_STORE, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            log("settings: " + e);
        }
    }

    /**
     * Enters a score that beats an entry or finds the table not yet full, best first, and keeps the
     * table. Returns the state to show next: 3 (high scores) when entered, else 1 (menu).
     */
    public int submitScore(int score) {
        int pos = scoreCount;
        while (pos > 0 && score > scoreValues[pos - 1]) pos--;
        if (score <= 0 || pos >= MAX_SCORES) return 1;
        if (scoreCount < MAX_SCORES) scoreCount++;
        for (int i = scoreCount - 1; i > pos; i--) {
            scoreValues[i] = scoreValues[i - 1];
            scoreNames[i] = scoreNames[i - 1];
        }
        scoreValues[pos] = score;
        scoreNames[pos] = SCORE_NAME;
        for (int i = 0; i < scoreCount; i++) {
            saveSetting("score" + i, String.valueOf(scoreValues[i]), false);
            saveSetting("name" + i, scoreNames[i], i == scoreCount - 1);
        }
        return 3;
    }

    /** The format code of the packed resources: 3..8 for mid, wav, amr, mmf, spf, mp3. */
    public int getResourceFormat() {
        return packFormat;
    }

    /** 0 <= r < n; 0 when n is 0 or less. */
    public static int random(int n) {
        if (n <= 0) return 0;
        return (rnd.nextInt() >>> 1) % n;
    }

    /** The bytes of a jar resource, or null if it is missing. */
    public static byte[] readFile(String name) {
        InputStream is = ResourceLoader.class.getResourceAsStream(name);
        if (is == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = is.read(buffer)) > 0) out.write(buffer, 0, n);
            is.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Entry id of the packed resource file, or null when there is no such file or entry. */
    public static byte[] readResource(int id) {
        byte[] pack = readFile(PACK_FILE);
        if (pack == null) return null;
        packFormat = pack[0];
        int pos = 1;
        while (pos + 8 <= pack.length) {
            int entryId = readInt(pack, pos);
            int length = readInt(pack, pos + 4);
            pos += 8;
            if (entryId == id) {
                byte[] data = new byte[length];
                System.arraycopy(pack, pos, data, 0, length);
                return data;
            }
            pos += length;
        }
        return null;
    }

    static int readInt(byte[] b, int pos) {
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
    }
}
