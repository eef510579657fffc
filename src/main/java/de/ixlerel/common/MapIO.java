/*
 * Saves a MapData to one gzip file under the working directory and reads it back into a fresh
 * MapData. save and load go through the arrays in the same fixed order, and each array is written
 * as its length followed by big-endian values, so load can check every length against the sizes
 * MapData allocates before it reads. Any mismatch in magic, version or length ends the load with
 * an IOException, so a partly filled MapData is never returned.
 */
package de.ixlerel.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Liest und schreibt die Kartendatei (relativ zum Arbeitsverzeichnis).
 *
 * Format (gzip): Magic, Version, dann jedes Array als Länge + Werte in fester Reihenfolge:
 * terrainHeight, upperTop, upperBottom, upperHole, splatR, splatG, splatB, grassDensity.
 */
public final class MapIO {

    /**
     * A relative path, so the file lands in editor-assets below whatever directory the process was
     * started from, and tests write the same file.
     */
    private static final Path MAP_PATH = Paths.get("editor-assets", "map.dat");
    private static final int  MAGIC    = 0x4D415044; // "MAPD"
    /**
     * load rejects every other version number, so any change to the array order or element types
     * needs a new value here.
     */
    private static final int  VERSION  = 1;

    private MapIO() {}

    /** @return Pfad der Kartendatei */
    public static Path getMapPath() { return MAP_PATH; }

    /** @return true wenn die Kartendatei existiert */
    public static boolean exists() { return Files.isRegularFile(MAP_PATH); }

    /**
     * Overwrites any existing file; the GZIP stream uses a 65536-byte (1 << 16) buffer, and
     * closing the DataOutputStream through try-with-resources finishes the gzip trailer.
     */
    public static void save(MapData data) throws IOException {
        // Ordner beim ersten Speichern anlegen
        Files.createDirectories(MAP_PATH.toAbsolutePath().getParent());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(MAP_PATH), 1 << 16)))) {
            // Magic and version lead the stream so that load can reject a foreign file before it
            // reads any array.
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            // This order must match the read order in load exactly, because the file holds no
            // names, only consecutive length-prefixed blocks.
            writeFloats(out, data.terrainHeight);
            writeFloats(out, data.upperTop);
            writeFloats(out, data.upperBottom);
            writeBytes(out, data.upperHole);
            writeBytes(out, data.splatR);
            writeBytes(out, data.splatG);
            writeBytes(out, data.splatB);
            writeBytes(out, data.grassDensity);
        }
    }

    /**
     * Fremde, abgeschnittene oder leere Dateien werfen IOException, nie eine ungeprüfte Exception.
     */
    public static MapData load() throws IOException {
        // The target arrays already have their final sizes, and each array read fills one of them
        // in place.
        MapData data = new MapData();
        // A file that is empty or not gzip already fails in the GZIPInputStream constructor with
        // an IOException, and a truncated one fails later in readInt or readFully with an
        // EOFException.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(MAP_PATH), 1 << 16)))) {
            if (in.readInt() != MAGIC)   throw new IOException("keine Kartendatei");
            int version = in.readInt();
            if (version != VERSION)      throw new IOException("unbekannte Version " + version);
            readFloats(in, data.terrainHeight);
            readFloats(in, data.upperTop);
            readFloats(in, data.upperBottom);
            readBytes(in, data.upperHole);
            readBytes(in, data.splatR);
            readBytes(in, data.splatG);
            readBytes(in, data.splatB);
            readBytes(in, data.grassDensity);
        }
        return data;
    }

    // ── Hilfsmethoden ─────────────────────────────────────────────────────────

    private static void writeFloats(DataOutputStream out, float[] values) throws IOException {
        // Builds the whole array as bytes in one buffer; for terrainHeight that is 4097 × 4097 × 4
        // = 67,141,636 bytes.
        ByteBuffer buf = ByteBuffer.allocate(values.length * 4);
        // ByteBuffer is big-endian by default, matching writeInt and the wrap in readFloats.
        buf.asFloatBuffer().put(values);
        out.writeInt(values.length);
        out.write(buf.array());
    }

    private static void writeBytes(DataOutputStream out, byte[] values) throws IOException {
        out.writeInt(values.length);
        out.write(values);
    }

    /**
     * The stored length is checked before the byte buffer is allocated, so a damaged length field
     * can never decide the allocation size.
     */
    private static void readFloats(DataInputStream in, float[] target) throws IOException {
        checkLength(in.readInt(), target.length);
        byte[] raw = new byte[target.length * 4];
        in.readFully(raw);
        ByteBuffer.wrap(raw).asFloatBuffer().get(target);
    }

    private static void readBytes(DataInputStream in, byte[] target) throws IOException {
        checkLength(in.readInt(), target.length);
        in.readFully(target);
    }

    /**
     * Example: a file whose splatR block says 1000 fails with "falsche Arraylänge 1000 statt
     * 263169".
     */
    private static void checkLength(int length, int expected) throws IOException {
        if (length != expected)
            throw new IOException("falsche Arraylänge " + length + " statt " + expected);
    }
}
