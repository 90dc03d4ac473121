package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * 将图片保存为 24 位 BMP 文件
 */
public class ImageSaver {
    private OutputStream out;
    private DataOutputStream dataOut;
    private byte[] magic = new byte[] {(byte)'B', (byte) 'M'};//必须的两字节头，BMP 文件的标记。

    private Image image;

    private int[] pixels;

    private int width = 0;
    private int rowStride = 0;
    private int height = 0;

    /**
     * True when the whole file was written; false when it could not be (the file exists, an I/O
     * error, out of memory).
     */
    public boolean save(Image i, String fileName) {
        image = i;

        try {
            writeFile(fileName);

            System.gc();
            Runtime.getRuntime().gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void writeFile(String fileName) throws IOException {

        FileConnection connection = null;
        boolean partial = false;
        try {

            // ".bmp" is appended to the given URL. create() fails with an IOException if the file
            // already exists, and save then returns false.
            connection = (FileConnection) Connector.open(fileName + ".bmp", Connector.READ_WRITE);

            connection.create();
            partial = true;

            out = connection.openOutputStream();

            dataOut = new DataOutputStream(out);

            setup(image.getWidth(), image.getHeight());

            writeFileHeader();

            writeInfoHeader();

            writePixels();

            System.gc();
            Runtime.getRuntime().gc();

            dataOut.close();
            partial = false;
        } catch (Error e) {
            // Out of memory for the pixels or while writing fails the save as an I/O error does.
            throw new IOException(e.toString());
        } finally {
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                // A file this save created but could not finish is not left behind.
                if (partial) {
                    connection.delete();
                }
                connection.close();
            }
        }
    }

    private void setup(int width, int height) {
        // getRGB gives one 0xAARRGGBB int per pixel. The alpha byte is dropped when the pixels are
        // written.
        pixels = new int[image.getWidth() * image.getHeight()];

        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        this.width = width;
        this.height = height;

        // Each BMP row is padded to a multiple of 4 bytes. For example, width 5 gives 15 bytes,
        // padding 1 and a stride of 16; width 4 gives 12 bytes and padding 0.
        int padding = 4 - (width * 3) % 4;
        if (padding == 4)
            padding = 0;
        rowStride = width * 3 + padding;
    }

    private void writePixels() throws IOException {

        byte[] pixel = new byte[3];

        int padding = (4 - (width * 3) % 4);
        if (padding == 4) padding = 0;

        // A positive height in the info header means rows are stored bottom-up. y runs from height
        // down to 1, and pos uses y - 1.
        for (int y = height; y > 0;) {
            for (int x = 0; x < width; x++) {
                int pos = (y - 1) * width + x;

                int v = pixels[pos];

                //取BGR
                pixel[0] = (byte) (v & 0x000000FF);
                // The bytes are written in BMP order: blue, green, red.
                pixel[1] = (byte) ((v >> 8) & 0x000000FF);
                pixel[2] = (byte) ((v >> 16) & 0x000000FF);
                dataOut.write(pixel);
            }
            y--;//重要，注意是从下向上写的。
            //写填充用的0x00，使每行按 4 字节对齐。
            for (int j = 1; j <= padding; j++) {
                dataOut.write(0x00);
            }
        }
    }

    //位图文件头：两字节标记、文件大小、两个保留字、数据偏移量
    private void writeFileHeader() throws IOException {

        //"BM"标记
        out.write(magic);

        //计算一下，文件总大小
        int fileSize = 54 + rowStride * height;
        // 54 is the 14-byte file header plus the 40-byte info header. A 5x2 image gives 54 + 16 *
        // 2 = 86 bytes.
        out.write(intBytes(fileSize));

        //两个保留字，无所谓了。
        out.write(shortBytes(0)); //保留值
        out.write(shortBytes(0)); //保留值

        //数据区相对文件头的偏移量
        out.write(intBytes(54));
    }

    private void writeInfoHeader()
            throws IOException {

        //  说明位图信息头所需的字节数
        out.write(intBytes(40));

        //  位图的宽度，以像素为单位
        out.write(intBytes(width));

        //  位图的高度，以像素为单位
        out.write(intBytes(height));

        //  目标设备的级别，必须为1
        out.write(shortBytes(1));

        //  每个像素所需的位数，必须是1（双色），
        //  4(16色），8(256色）或24（真彩色）之一
        out.write(shortBytes(24));
        //BI_RGB。 不压缩
        out.write(intBytes(0));

        //图像数据大小，不压缩时可为0
        int biSizeImage = 0;

        // Zero is accepted for uncompressed (BI_RGB) data.
        out.write(intBytes(biSizeImage));

        //水平分辨率，单位是像素点/米
        out.write(intBytes(0));

        //垂直分辨率
        out.write(intBytes(0));

        //  位图实际使用的颜色表中的颜色数
        out.write(intBytes(0));

        //  位图显示过程中重要的颜色数
        out.write(intBytes(0));
    }

    /**
     * Little-endian, as BMP requires. For example, 1 becomes 01 00.
     */
    private byte[] shortBytes(int number) {

        byte[] result = new byte[2];

        result[0] = (byte) (number & 0x000000FF);
        result[1] = (byte) ((number >> 8) & 0x000000FF);

        return result;
    }

    /**
     * Little-endian. For example, 54 (0x36) becomes 36 00 00 00.
     */
    private byte[] intBytes(int number) {

        byte[] result = new byte[4];

        result[0] = (byte) (number & 0x000000FF);
        result[1] = (byte) ((number >> 8) & 0x000000FF);
        result[2] = (byte) ((number >> 16) & 0x000000FF);
        result[3] = (byte) ((number >> 24) & 0x000000FF);

        return result;
    }
}
