/*
 * Decodes a PNG stream into 8-bit RGBA pixels. The constructor checks the signature and reads
 * chunks up to the first IDAT, keeping the size, colour type, palette and palette transparency.
 * decodeTo is then called once. It pulls zlib data row by row through inflate, which reads further
 * IDAT chunks from the stream on demand. Each row is unfiltered against the row above before its
 * pixels are converted. The decoder owns one Inflater and a chunk buffer that it reuses.
 */
package app.data;

import game.data.PixelLayout;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A PNG decoder in plain Java, for when the platform's bitmap decoder gives up. It reads
 * non-interlaced images of bit depth 8: grey, RGB, palette (with its transparency) and RGBA.
 */
public class PngDecoder {
    private static final int GREY = 0;
    private static final int RGB = 2;
    private static final int PALETTE = 3;
    private static final int RGBA = 6;

    private final DataInputStream in;
    private int width;
    private int height;
    private int colorType;
    private byte[] palette;
    private byte[] paletteAlpha;
    private final Inflater inflater = new Inflater();
    private byte[] chunk = new byte[0];

    // reads the header chunks; the stream is left at the first image data chunk
    public PngDecoder(InputStream input) throws IOException {
        in = new DataInputStream(input);
        // These two big-endian ints are the eight-byte PNG signature.
        if (in.readInt() != 0x89504E47 || in.readInt() != 0x0D0A1A0A) {
            throw new IOException("Not a PNG image");
        }
        while (true) {
            int length = in.readInt();
            int type = in.readInt();
            // The first IDAT ends the header scan. Its data is fed to the inflater, and its CRC is
            // left in the stream for nextChunk to skip.
            if (type == 0x49444154) { // IDAT
                readChunkData(length);
                return;
            }
            // Every other chunk is read whole and its CRC is skipped without being checked; chunk
            // types not listed below are ignored.
            byte[] data = new byte[length];
            in.readFully(data);
            in.readInt(); // CRC
            if (type == 0x49484452) { // IHDR
                width = readInt(data, 0);
                height = readInt(data, 4);
                colorType = data[9];
                // Byte 8 is the bit depth and byte 12 the interlace method. Only depth 8, no
                // interlacing and the four listed colour types are accepted.
                if (data[8] != 8 || data[12] != 0
                        || (colorType != GREY && colorType != RGB && colorType != PALETTE && colorType != RGBA)) {
                    throw new IOException("Unsupported PNG format");
                }
            } else if (type == 0x504C5445) { // PLTE
                palette = data;
            } else if (type == 0x74524E53) { // tRNS
                paletteAlpha = data;
            } else if (type == 0x49454E44) { // IEND
                throw new IOException("PNG without image data");
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    // writes the image into buffer, one row every stride bytes
    public void decodeTo(byte[] buffer, int stride, PixelLayout layout) throws IOException {
        // Bytes per pixel: 4 for RGBA, 3 for RGB, and 1 for grey or a palette index.
        int bytesPerPixel = colorType == RGBA ? 4 : colorType == RGB ? 3 : 1;
        int rowBytes = width * bytesPerPixel;
        byte[] row = new byte[rowBytes];
        // previous starts as all zeros, which is what the PNG filters assume above the first row.
        byte[] previous = new byte[rowBytes];
        // In the inflated stream, each scanline is one filter-type byte followed by rowBytes of
        // pixel data.
        byte[] filter = new byte[1];
        for (int y = 0; y < height; y++) {
            inflate(filter);
            inflate(row);
            unfilter(filter[0], row, previous, bytesPerPixel);
            // Output is always 4 bytes per pixel (r, g, b, a) starting at y * stride, so buffer
            // must hold at least (height - 1) * stride + width * 4 bytes.
            int out = y * stride;
            for (int x = 0; x < width; x++) {
                int r, g, b, a = 255;
                if (colorType == RGBA || colorType == RGB) {
                    r = row[x * bytesPerPixel];
                    g = row[x * bytesPerPixel + 1];
                    b = row[x * bytesPerPixel + 2];
                    if (colorType == RGBA) {
                        a = row[x * 4 + 3] & 0xFF;
                    }
                } else if (colorType == PALETTE) {
                    int index = row[x] & 0xFF;
                    // The palette has 3 bytes per entry. Entries past the end of the tRNS list, or
                    // all entries when there is no tRNS chunk, stay opaque.
                    r = palette[index * 3];
                    g = palette[index * 3 + 1];
                    b = palette[index * 3 + 2];
                    if (paletteAlpha != null && index < paletteAlpha.length) {
                        a = paletteAlpha[index] & 0xFF;
                    }
                } else {
                    // Grey sets r, g and b to the same value with full alpha.
                    r = g = b = row[x];
                }
                buffer[out++] = (byte) r;
                buffer[out++] = (byte) g;
                buffer[out++] = (byte) b;
                buffer[out++] = (byte) a;
            }
            // Swapping the arrays makes the row just decoded the new previous row without copying;
            // the next inflate overwrites the older one.
            byte[] swap = previous;
            previous = row;
            row = swap;
        }
    }

    private static void unfilter(int type, byte[] row, byte[] previous, int bpp) throws IOException {
        for (int i = 0; i < row.length; i++) {
            // left and upLeft are 0 for the bytes of the first pixel, as the PNG filters define.
            int left = i >= bpp ? row[i - bpp] & 0xFF : 0;
            int up = previous[i] & 0xFF;
            int upLeft = i >= bpp ? previous[i - bpp] & 0xFF : 0;
            int value;
            switch (type) {
                case 0:
                    value = 0;
                    break;
                case 1:
                    value = left;
                    break;
                case 2:
                    value = up;
                    break;
                case 3:
                    // Average filter: for example, left 200 and up 101 give (200 + 101) >> 1 =
                    // 150.
                    value = (left + up) >> 1;
                    break;
                case 4: {
                    // Paeth filter: it picks whichever of left, up and upLeft is nearest to left +
                    // up - upLeft, preferring left and then up on ties. For example, left 10, up
                    // 20 and upLeft 15 give p 15, pa 5, pb 5 and pc 0, so upLeft wins.
                    int p = left + up - upLeft;
                    int pa = Math.abs(p - left);
                    int pb = Math.abs(p - up);
                    int pc = Math.abs(p - upLeft);
                    value = pa <= pb && pa <= pc ? left : pb <= pc ? up : upLeft;
                    break;
                }
                default:
                    throw new IOException("Bad PNG filter " + type);
            }
            // The byte addition wraps modulo 256, as the filters require.
            row[i] = (byte) (row[i] + value);
        }
    }

    // fills target with inflated image data, reading further data chunks as needed
    private void inflate(byte[] target) throws IOException {
        int done = 0;
        try {
            while (done < target.length) {
                int n = inflater.inflate(target, done, target.length - done);
                done += n;
                // When no bytes come out, there are three cases. A finished stream, or one that
                // needs a dictionary, before the target is full means the image data ran short. An
                // inflater that needs input gets the next IDAT. Otherwise the loop simply tries
                // again.
                if (n == 0) {
                    if (inflater.finished() || inflater.needsDictionary()) {
                        throw new IOException("PNG image data ends early");
                    }
                    if (inflater.needsInput()) {
                        nextChunk();
                    }
                }
            }
        } catch (DataFormatException e) {
            throw new IOException(e.toString());
        }
    }

    private void nextChunk() throws IOException {
        // This skips the CRC of the chunk just used. The next chunk must be IDAT; any other type
        // means the image data stopped before every row was filled.
        in.readInt(); // CRC of the data chunk just used
        int length = in.readInt();
        if (in.readInt() != 0x49444154) {
            throw new IOException("PNG image data ends early");
        }
        readChunkData(length);
    }

    private void readChunkData(int length) throws IOException {
        // The buffer only ever grows and is reused for every chunk. The inflater keeps reading
        // from it until the next setInput.
        if (chunk.length < length) {
            chunk = new byte[length];
        }
        in.readFully(chunk, 0, length);
        inflater.setInput(chunk, 0, length);
    }

    private static int readInt(byte[] data, int pos) {
        // Reads a big-endian 32-bit integer, which is how PNG stores its integers.
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
    }
}
