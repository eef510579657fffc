/*
 * Builds chunk (0, 0) of the upper layer from UpperLayerData and checks the mesh through its
 * normals. Solid cells must give only top and bottom quads, a single hole must get one wall per
 * solid neighbour placed on the hole's edges, and a chunk made only of holes must give no mesh.
 */
package de.ixlerel.editor.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UpperLayerMesherTest {

    /** Normalen als "x,y,z"-Texte, eine je Vertex. */
    private static List<String> normals(Mesh mesh) {
        FloatBuffer nb = (FloatBuffer) mesh.getBuffer(VertexBuffer.Type.Normal).getData();
        List<String> out = new ArrayList<>();
        // The int cast truncates, so only axis-aligned unit normals come through exactly; a tilted
        // normal would match none of the compared strings.
        for (int i = 0; i < mesh.getVertexCount(); i++)
            out.add((int) nb.get(i * 3) + "," + (int) nb.get(i * 3 + 1) + "," + (int) nb.get(i * 3 + 2));
        return out;
    }

    private static long countOf(List<String> list, String value) {
        return list.stream().filter(value::equals).count();
    }

    @Test
    void solidCellsGiveTopAndBottomFacesOnly() {
        Mesh mesh = UpperLayerMesher.buildChunk(new UpperLayerData(), 0, 0);
        List<String> n = normals(mesh);
        // 16 × 16 Zellen, je eine Ober- und Unterseite mit 4 Vertices und 2 Dreiecken
        assertEquals(256 * 8, mesh.getVertexCount());
        // Top and bottom normals together cover all 2048 vertices, so the outer chunk edges get no
        // walls.
        assertEquals(256 * 4, mesh.getTriangleCount());
        assertEquals(256 * 4, countOf(n, "0,1,0"));
        assertEquals(256 * 4, countOf(n, "0,-1,0"));
    }

    @Test
    void holeCellGetsWallsFromItsSolidNeighbours() {
        UpperLayerData data = new UpperLayerData();
        // Cell (5, 5), row-major with CELLS cells per row.
        data.hole[5 + 5 * UpperLayerData.CELLS] = true;
        List<String> n = normals(UpperLayerMesher.buildChunk(data, 0, 0));

        // Loch ohne eigene Flächen, vier Wände, jede zeigt zum Loch hin
        assertEquals(255 * 4, countOf(n, "0,1,0"));
        assertEquals(255 * 4, countOf(n, "0,-1,0"));
        // Each of the four solid neighbours adds one quad of 4 vertices.
        for (String wall : List.of("1,0,0", "-1,0,0", "0,0,1", "0,0,-1"))
            assertEquals(4, countOf(n, wall), wall);

        // Das Loch reicht von Welt -2008 bis -2000 in x und z; jede Wand steht auf dem Rand,
        // auf den ihre Normale zu läuft
        Mesh mesh = UpperLayerMesher.buildChunk(data, 0, 0);
        // Consistent with 8-unit cells from -2048: cell 5 starts at -2048 + 5 × 8 = -2008.
        FloatBuffer pb = (FloatBuffer) mesh.getBuffer(VertexBuffer.Type.Position).getData();
        for (int i = 0; i < n.size(); i++) {
            float x = pb.get(i * 3), z = pb.get(i * 3 + 2);
            switch (n.get(i)) {
                case "1,0,0"  -> assertEquals(-2008f, x);
                case "-1,0,0" -> assertEquals(-2000f, x);
                case "0,0,1"  -> assertEquals(-2008f, z);
                case "0,0,-1" -> assertEquals(-2000f, z);
                // Top and bottom vertices are not checked here.
                default       -> { }
            }
        }
    }

    @Test
    void chunkOfHolesOnlyGivesNull() {
        UpperLayerData data = new UpperLayerData();
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) data.hole[x + z * UpperLayerData.CELLS] = true;
        // An all-hole chunk yields null rather than an empty mesh, so callers have to handle null.
        assertNull(UpperLayerMesher.buildChunk(data, 0, 0));
    }
}
