/*
 * Builds a 24-bit RGB PNG. Each row is a filter byte plus pixels, and all rows are deflated as one
 * IDAT stream. The stream is framed by the signature and the IHDR and IEND chunks, each chunk
 * carrying its length and a CRC-32 of type plus data.
 */
package com.sina.sinareader.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in web API (test support): small PNG pictures made by hand (no AWT), coloured from the
 * picture's name so each URL gives its own, stable image.
 */
final class Png {
    private Png() {
    }

    static byte[] make(String name, int width, int height) {
        int h = name.hashCode();
        int r = 64 + (h & 0x7f), g = 64 + ((h >> 8) & 0x7f), b = 64 + ((h >> 16) & 0x7f);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            byte[] row = new byte[1 + width * 3];
            for (int y = 0; y < height; y++) {
                row[0] = 0; // filter: none
                for (int x = 0; x < width; x++) {
                    // a lighter diagonal band over the base colour
                    boolean band = ((x + y) / Math.max(1, Math.min(width, height) / 4)) % 2 == 0;
                    int k = 1 + x * 3;
                    row[k] = (byte) (band ? Math.min(255, r + 60) : r);
                    row[k + 1] = (byte) (band ? Math.min(255, g + 60) : g);
                    row[k + 2] = (byte) (band ? Math.min(255, b + 60) : b);
                }
                z.write(row);
            }
            z.close();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(width);
            d.writeInt(height);
            d.writeByte(8); // bit depth
            d.writeByte(2); // colour type RGB
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(0);
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
