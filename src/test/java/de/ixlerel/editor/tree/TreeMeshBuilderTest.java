/*
 * Builds trees with TreeMeshBuilder and checks its bark and leaf meshes. Equal parameters must
 * give identical positions, a second argument of 0 fewer bark vertices than 1, disabled leaves an
 * empty leaf mesh, and the red channel of the bark colours a wind weight running from trunk to
 * branch flexibility.
 */
package de.ixlerel.editor.tree;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;

import java.nio.FloatBuffer;

import org.junit.jupiter.api.Test;

class TreeMeshBuilderTest {

    private static float[] floats(Mesh mesh, VertexBuffer.Type type) {
        FloatBuffer fb = (FloatBuffer) mesh.getBuffer(type).getData();
        float[] out = new float[fb.limit()];
        // Rewind so the bulk get starts at index 0 whatever position the buffer was left at.
        fb.rewind();
        fb.get(out);
        return out;
    }

    @Test
    void sameParamsGiveSameMeshesAndLowQualityGivesFewerVertices() {
        TreeParams p = new TreeParams();
        TreeMeshBuilder.MeshResult a = new TreeMeshBuilder().build(p, 1f);
        // Building from a copy must reproduce the arrays exactly, so the output depends on
        // parameter values alone.
        TreeMeshBuilder.MeshResult b = new TreeMeshBuilder().build(p.copy(), 1f);
        assertArrayEquals(floats(a.bark(),   VertexBuffer.Type.Position), floats(b.bark(),   VertexBuffer.Type.Position));
        assertArrayEquals(floats(a.leaves(), VertexBuffer.Type.Position), floats(b.leaves(), VertexBuffer.Type.Position));

        TreeMeshBuilder.MeshResult low = new TreeMeshBuilder().build(p, 0f);
        assertTrue(low.bark().getVertexCount() < a.bark().getVertexCount());
    }

    @Test
    void withoutLeavesTheLeafMeshIsEmpty() {
        TreeParams p = new TreeParams();
        p.generateLeaves = false;
        TreeMeshBuilder.MeshResult r = new TreeMeshBuilder().build(p, 1f);
        // The leaf mesh still exists but carries no position buffer.
        assertNull(r.leaves().getBuffer(VertexBuffer.Type.Position));
        assertTrue(r.bark().getVertexCount() > 0);
    }

    @Test
    void windWeightStaysInRangeAndReachesBranchFlexibilityAtTips() {
        TreeParams p = new TreeParams();
        p.trunkFlexibility  = 0.1f;
        p.branchFlexibility = 0.7f;
        // Bark colours are RGBA, four floats per vertex; the loops below read each vertex's red
        // value.
        float[] col = floats(new TreeMeshBuilder().build(p, 1f).bark(), VertexBuffer.Type.Color);
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < col.length; i += 4) {
            min = Math.min(min, col[i]);
            max = Math.max(max, col[i]);
        }
        assertEquals(0.1f, min, 1e-6f);                   // Stammfuß
        assertEquals(0.7f, max, 1e-6f);                   // Spitzen

        p.trunkFlexibility  = 0.5f;
        p.branchFlexibility = 1.5f;                       // Farbkanal: auf 1 begrenzt
        col = floats(new TreeMeshBuilder().build(p, 1f).bark(), VertexBuffer.Type.Color);
        for (int i = 0; i < col.length; i += 4) assertTrue(col[i] >= 0f && col[i] <= 1f, "Wind " + col[i]);
    }
}
