/*
 * Checks that MapIO gives back every array of a saved MapData unchanged and that damaged files end
 * in an IOException. Both tests work on the real map path relative to the working directory, so
 * they overwrite any map file found there.
 */
package de.ixlerel.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MapIOTest {

    @Test
    void saveThenLoadGivesBackEveryArray() throws IOException {
        MapData data = new MapData();
        // The first and the last index of the largest array catch an offset or a missing tail in
        // the float conversion.
        data.terrainHeight[0] = 12.5f;
        data.terrainHeight[data.terrainHeight.length - 1] = -3f;
        data.upperTop[7]       = 40f;
        data.upperBottom[8]    = -29f;
        data.upperHole[9]      = 1;
        // Bytes of 128 and above are negative in Java, so these values check that signed bytes
        // survive the round trip.
        data.splatR[10]        = (byte) 255;
        data.splatG[11]        = (byte) 128;
        data.splatB[12]        = 5;
        data.grassDensity[13]  = (byte) 200;

        MapIO.save(data);
        MapData back = MapIO.load();

        assertArrayEquals(data.terrainHeight, back.terrainHeight);
        assertArrayEquals(data.upperTop,      back.upperTop);
        assertArrayEquals(data.upperBottom,   back.upperBottom);
        assertArrayEquals(data.upperHole,     back.upperHole);
        assertArrayEquals(data.splatR,        back.splatR);
        assertArrayEquals(data.splatG,        back.splatG);
        assertArrayEquals(data.splatB,        back.splatB);
        assertArrayEquals(data.grassDensity,  back.grassDensity);
    }

    @Test
    void truncatedForeignOrEmptyFileThrowsIOException() throws IOException {
        // A valid file is written first so the truncated case can be cut from real gzip output.
        MapIO.save(new MapData());
        byte[] full = Files.readAllBytes(MapIO.getMapPath());

        // Each case fails at a different stage: half a file ends early in the stream, foreign text
        // is no gzip, and an empty file has no header at all.
        for (byte[] broken : new byte[][] {
                Arrays.copyOf(full, full.length / 2),       // abgeschnitten
                "keine Karte".getBytes(),                    // fremd
                new byte[0] }) {                             // leer
            Files.write(MapIO.getMapPath(), broken);
            assertThrows(IOException.class, MapIO::load);
        }
        // Removes the map file so no later run starts with it.
        Files.delete(MapIO.getMapPath());
    }
}
