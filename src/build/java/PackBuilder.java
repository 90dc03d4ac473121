import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build tool: turns the readable pack sources of one folder into the resource pack r.pk in the
 * format Resources.loadPack reads: strings.txt (the string table), icons.txt (placeholder PNG icons
 * stored under their id), blobs/ (each file a named blob, stored under its file name) and themes/
 * (each "<name>.txt" a colour theme, stored as the blob "<name>": 434 big-endian ints).
 * Usage: java -cp <classes> PackBuilder <source folder> <output file or folder>
 */
public final class PackBuilder {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: PackBuilder <source folder> <output file or folder>");
            System.exit(2);
        }
        File src = new File(args[0]);
        File out = new File(args[1]);
        if (out.isDirectory()) {
            out = new File(out, "r.pk");
        } else if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        byte[] pack = build(readStrings(new File(src, "strings.txt")), readIcons(new File(src, "icons.txt")),
                new File(src, "blobs"));
        FileOutputStream fos = new FileOutputStream(out);
        try {
            fos.write(pack);
        } finally {
            fos.close();
        }
    }

    /** The whole pack: header, string section (type 0), blob section (type 1: icons and files). */
    static byte[] build(String[] strings, List<int[]> icons, File blobDir) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeUTF("r");
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(2);
        out.writeUTF("");

        byte[] table = stringTable(strings);
        out.writeByte(0);
        out.writeInt(table.length);
        out.write(table);

        byte[] blobs = blobTable(icons, blobDir);
        out.writeByte(1);
        out.writeInt(blobs.length);
        out.write(blobs);
        out.flush();
        return buf.toByteArray();
    }

    /** int count; byte flag; UTF text (flag 0) or int n + chars (flag 1); short length each. */
    static byte[] stringTable(String[] strings) throws IOException {
        StringBuilder all = new StringBuilder();
        for (String s : strings) {
            if (s.length() > Short.MAX_VALUE) {
                throw new IOException("string longer than 32767 chars");
            }
            all.append(s);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(strings.length);
        if (utfLength(all) <= 65535) {
            out.writeByte(0);
            out.writeUTF(all.toString());
        } else {
            out.writeByte(1);
            out.writeInt(all.length());
            out.writeChars(all.toString());
        }
        for (String s : strings) {
            out.writeShort(s.length());
        }
        out.flush();
        return buf.toByteArray();
    }

    /** short count; count x { UTF name; int length; bytes }: the icons, the files, the themes. */
    static byte[] blobTable(List<int[]> icons, File blobDir) throws IOException {
        File[] files = blobDir.isDirectory() ? blobDir.listFiles() : new File[0];
        java.util.Arrays.sort(files);
        File themeDir = new File(blobDir.getParentFile(), "themes");
        File[] themes = themeDir.isDirectory() ? themeDir.listFiles() : new File[0];
        java.util.Arrays.sort(themes);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeShort(icons.size() + files.length + themes.length);
        for (int[] icon : icons) {
            byte[] png = blankPng(icon[1], icon[2], icon[3]);
            out.writeUTF(String.valueOf(icon[0]));
            out.writeInt(png.length);
            out.write(png);
        }
        for (File f : files) {
            byte[] data = java.nio.file.Files.readAllBytes(f.toPath());
            out.writeUTF(f.getName());
            out.writeInt(data.length);
            out.write(data);
        }
        for (File f : themes) {
            int[] colors = readTheme(f);
            String name = f.getName();
            out.writeUTF(name.endsWith(".txt") ? name.substring(0, name.length() - 4) : name);
            out.writeInt(colors.length * 4);
            for (int c : colors) {
                out.writeInt(c);
            }
        }
        out.flush();
        return buf.toByteArray();
    }

    /**
     * 5 x 7 glyphs (a character, then 35 cells row by row) that the icons of the touch toolbar, the
     * touch grid and the floating buttons carry (icons.txt), so their commands can be told apart.
     */
    private static final String[] GLYPHS = {
            "<...#...#...#...#.....#.....#.....#.",
            ">.#.....#.....#.....#...#...#...#...",
            "M#...###.###.#.##.#.##...##...##...#",
            "=.....#####.....#####.....#####.....",
            "X#...##...#.#.#...#...#.#.#...##...#",
            "F######....#....####.#....#....#....",
            "W#...##...##...##.#.##.#.###.###...#",
            "S.#####....#.....###.....#....#####.",
            "D####.#...##...##...##...##...#####.",
            "E######....#....####.#....#....#####",
            "+.......#....#..#####..#....#.......",
            "O.###.#...##...##...##...##...#.###.",
    };

    /**
     * A transparent RGBA PNG of the given size with a plain 1-px grey frame, so it can be seen;
     * marked icons (the "on" states of check boxes and radio buttons) get a dark square inside,
     * an icon with a glyph (mark is its character) gets it, twice the size, in the middle, and
     * mark '-' leaves the icon clear, frame too (the tiles of the soft-key bar and toolbar).
     */
    static byte[] blankPng(int w, int h, int mark) throws IOException {
        boolean marked = mark == 1;
        String glyph = null;
        for (String g : GLYPHS) {
            if (g.charAt(0) == mark) {
                glyph = g;
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});

        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.writeByte(8);  // bit depth
        d.writeByte(6);  // colour type RGBA
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(0);
        chunk(out, "IHDR", ihdr.toByteArray());

        byte[] raw = new byte[h * (1 + w * 4)];  // filter byte 0 and zero pixels on every row
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = y * (1 + w * 4) + 1 + x * 4;
                if (mark != '-' && (x == 0 || y == 0 || x == w - 1 || y == h - 1)) {
                    raw[p] = raw[p + 1] = raw[p + 2] = (byte) 0x80;
                    raw[p + 3] = (byte) 0xff;
                } else if (marked && x >= 4 && y >= 4 && x < w - 4 && y < h - 4
                        || glyph != null && x >= (w - 10) / 2 && y >= (h - 14) / 2
                        && inGlyph(glyph, (x - (w - 10) / 2) >> 1, (y - (h - 14) / 2) >> 1)) {
                    raw[p] = raw[p + 1] = raw[p + 2] = (byte) 0x30;
                    raw[p + 3] = (byte) 0xff;
                }
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            z.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        out.flush();
        return png.toByteArray();
    }

    /** Whether cell (col, row) of the glyph is set. */
    private static boolean inGlyph(String glyph, int col, int row) {
        return col < 5 && row < 7 && glyph.charAt(1 + row * 5 + col) == '#';
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** id<TAB>text lines into an array as long as the highest id + 1; missing ids are "". */
    static String[] readStrings(File file) throws IOException {
        List<Object[]> entries = new ArrayList<Object[]>();
        int max = -1;
        for (String line : lines(file)) {
            int tab = line.indexOf('\t');
            if (tab < 0) {
                throw new IOException("no tab in line: " + line);
            }
            int id = Integer.parseInt(line.substring(0, tab).trim());
            entries.add(new Object[] {id, unescape(line.substring(tab + 1))});
            max = Math.max(max, id);
        }
        String[] strings = new String[max + 1];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = "";
        }
        for (Object[] e : entries) {
            strings[(Integer) e[0]] = (String) e[1];
        }
        return strings;
    }

    /**
     * "id width height [mark]" lines; a fourth word "on" marks the icon, any other is the glyph
     * character it carries (see blankPng).
     */
    static List<int[]> readIcons(File file) throws IOException {
        List<int[]> icons = new ArrayList<int[]>();
        for (String line : lines(file)) {
            String[] f = line.trim().split("\\s+");
            icons.add(new int[] {Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                    f.length < 4 ? 0 : f[3].equals("on") ? 1 : f[3].charAt(0)});
        }
        return icons;
    }

    /**
     * The 434 colours of a theme file: "first start end" lines (index, hex colours); a run lasts to
     * the next first index and shades evenly from start to end, per RGB channel.
     */
    static int[] readTheme(File file) throws IOException {
        List<int[]> runs = new ArrayList<int[]>();
        for (String line : lines(file)) {
            String[] f = line.trim().split("\\s+");
            runs.add(new int[] {Integer.parseInt(f[0]), Integer.parseInt(f[1], 16), Integer.parseInt(f[2], 16)});
        }
        int[] colors = new int[434];
        for (int r = 0; r < runs.size(); r++) {
            int[] run = runs.get(r);
            int end = Math.min(colors.length, r + 1 < runs.size() ? runs.get(r + 1)[0] : colors.length);
            int n = end - run[0] - 1;
            for (int i = run[0]; i < end; i++) {
                int c = 0;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int a = (run[1] >> shift) & 0xff;
                    int b = (run[2] >> shift) & 0xff;
                    c |= (n <= 0 ? a : a + (b - a) * (i - run[0]) / n) << shift;
                }
                colors[i] = c;
            }
        }
        return colors;
    }

    /** The lines of a UTF-8 file without blank lines and '#' comments. */
    private static List<String> lines(File file) throws IOException {
        List<String> result = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    result.add(line);
                }
            }
        } finally {
            r.close();
        }
        return result;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static int utfLength(CharSequence s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            n += (c >= 1 && c <= 0x7f) ? 1 : c <= 0x7ff ? 2 : 3;
        }
        return n;
    }
}
