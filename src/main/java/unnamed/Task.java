package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One entry of the download list: where the file comes from, the folder and name it is written
 * to, its state and how many of its bytes have arrived.
 */
public final class Task {

    /** Waiting in the queue. */
    public static final byte WAITING = 0;
    /** Opening the connection. */
    public static final byte CONNECTING = 1;
    /** All bytes written to the file. */
    public static final byte DONE = 2;
    /** Stopped by the user. */
    public static final byte PAUSED = 3;
    /** Bytes arriving. */
    public static final byte DOWNLOADING = 4;
    /** The connection or the file failed. */
    public static final byte FAILED = 5;
    /** Stopped by the exit of the browser. */
    public static final byte STOPPED = 6;

    /** A file fetched over HTTP. */
    public static final byte TYPE_HTTP = 1;
    /** A file written from bytes the browser already held. */
    public static final byte TYPE_LOCAL = 0;

    /** One of the states above. */
    public byte state;
    /** TYPE_HTTP or TYPE_LOCAL. */
    public byte type;
    /** Where the task came from: 0 a page, 3 a package queued ahead of the others. */
    public byte source;
    public String url;
    public String dir;
    public String fileName;
    /** Content type the server announced, or null. */
    public String mimeType;
    /** Size in bytes, -1 while unknown. */
    public int total = -1;
    /** Bytes written so far. */
    public int done;

    /** Percent of the file written (0-100); 0 while the size is unknown. */
    public int getProgress() {
        // The size is unknown (-1) or zero. A finished task still shows 100.
        if (total <= 0) {
            return state == DONE ? 100 : 0;
        }
        // The long keeps done * 100 from overflowing for files above about 21 MB
        // (Integer.MAX_VALUE / 100). A done count beyond total is clamped to 100.
        long p = (long) done * 100 / total;
        return (int) (p > 100 ? 100 : p);
    }

    /** The full path of the file: folder plus name. */
    public String getPath() {
        // No separator is inserted between the two.
        return dir + fileName;
    }

    /** True while the task waits, connects or downloads. */
    public boolean isActive() {
        return state == WAITING || state == CONNECTING || state == DOWNLOADING;
    }

    /**
     * The field order here is the stored format, and read() must follow it exactly. writeUTF
     * rejects null, so null strings are written as "".
     */
    void write(DataOutputStream out) throws IOException {
        out.writeByte(state);
        out.writeByte(type);
        out.writeByte(source);
        out.writeUTF(url == null ? "" : url);
        out.writeUTF(dir == null ? "" : dir);
        out.writeUTF(fileName == null ? "" : fileName);
        out.writeUTF(mimeType == null ? "" : mimeType);
        out.writeInt(total);
        out.writeInt(done);
    }

    static Task read(DataInputStream in) throws IOException {
        Task t = new Task();
        t.state = in.readByte();
        t.type = in.readByte();
        t.source = in.readByte();
        t.url = in.readUTF();
        t.dir = in.readUTF();
        t.fileName = in.readUTF();
        // Only mimeType turns "" back into null. A null url, dir or fileName comes back as "".
        String mime = in.readUTF();
        t.mimeType = mime.length() == 0 ? null : mime;
        t.total = in.readInt();
        t.done = in.readInt();
        return t;
    }
}
