/*
 * Turns the upper layer's per-vertex top and bottom heights and per-cell hole flags into one jME
 * mesh for each 16×16-cell chunk. buildChunk walks the chunk's cells. Each solid cell gets an
 * upward top quad, a downward bottom quad and a vertical wall on each side whose neighbour is a
 * hole. faceA and faceB add a quad with opposite winding, addV fills the parallel position, normal
 * and UV lists, and toMesh packs those lists into buffers. Neighbouring cells read the same corner
 * heights, so their surfaces meet without gaps.
 */
package de.ixlerel.editor.state;

import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * Baut Mesh-Chunks für den Upper Layer.
 * Grid: 16×16 Zellen pro Chunk, CELL_SIZE=8 → Chunk = 128×128 Welt-Einheiten.
 * Mittelpunkt des Levels bei (0,0). Chunk (0,0) ganz links-oben.
 * Seitenflächen zeigen automatisch zu Hole-Zellen.
 */
public final class UpperLayerMesher {

    /**
     * Must agree with the chunk arithmetic in UpperLayerState, which maps a cell to its chunk by
     * dividing by 16.
     */
    private static final int CELLS_PER_CHUNK = 16;
    private static final float CELL_SIZE     = 8f;
    // Versatz damit Chunk (0,0) bei Welt (-2048, -2048) startet
    private static final float OFFSET = -2048f;

    private UpperLayerMesher() {}

    /**
     * Returns null when the chunk yields no triangles. That happens only when all 256 of its cells
     * are holes, because each solid cell emits at least its top and bottom quads.
     */
    public static Mesh buildChunk(UpperLayerData data, int chunkX, int chunkZ) {
        ArrayList<Float>   pos  = new ArrayList<>(CELLS_PER_CHUNK * CELLS_PER_CHUNK * 72);
        ArrayList<Float>   nrm  = new ArrayList<>(CELLS_PER_CHUNK * CELLS_PER_CHUNK * 72);
        ArrayList<Float>   uv   = new ArrayList<>(CELLS_PER_CHUNK * CELLS_PER_CHUNK * 48);
        ArrayList<Integer> idx  = new ArrayList<>(CELLS_PER_CHUNK * CELLS_PER_CHUNK * 24);

        int cx0 = chunkX * CELLS_PER_CHUNK;
        int cz0 = chunkZ * CELLS_PER_CHUNK;

        for (int lz = 0; lz < CELLS_PER_CHUNK; lz++) {
            for (int lx = 0; lx < CELLS_PER_CHUNK; lx++) {
                int cx = cx0 + lx;
                int cz = cz0 + lz;
                // Hole cells produce no geometry; their solid neighbours supply the walls facing
                // them.
                if (data.isHole(cx, cz)) continue;

                // Cell edges in world units: cell 32 spans x from 32·8 − 2048 = −1792 to −1784.
                float xA = cx     * CELL_SIZE + OFFSET;
                float xB = (cx+1) * CELL_SIZE + OFFSET;
                float zA = cz     * CELL_SIZE + OFFSET;
                float zB = (cz+1) * CELL_SIZE + OFFSET;

                // Corners sample the vertex grid at cx..cx+1 and cz..cz+1. The vertex grid
                // therefore has one more entry per axis than the cell grid, and adjacent cells
                // share corner heights.
                float tSW = data.topAt(cx,   cz);
                float tSE = data.topAt(cx+1, cz);
                float tNW = data.topAt(cx,   cz+1);
                float tNE = data.topAt(cx+1, cz+1);

                float bSW = data.bottomAt(cx,   cz);
                float bSE = data.bottomAt(cx+1, cz);
                float bNW = data.bottomAt(cx,   cz+1);
                float bNE = data.bottomAt(cx+1, cz+1);

                // UVs count whole cells, so the texture repeats once per cell; this relies on
                // Repeat wrapping of the material's texture.
                float uA = cx, uB = cx+1;
                float vA = cz, vB = cz+1;

                // Oberseite – zeigt nach OBEN
                faceA(pos, nrm, uv, idx,
                    xA, tSW, zA,  xB, tSE, zA,
                    xA, tNW, zB,  xB, tNE, zB,
                    0f, 1f, 0f,
                    uA, vA, uB, vA, uA, vB, uB, vB);

                // Unterseite – zeigt nach UNTEN
                faceB(pos, nrm, uv, idx,
                    xA, bSW, zA,  xB, bSE, zA,
                    xA, bNW, zB,  xB, bNE, zB,
                    0f, -1f, 0f,
                    uA, vA, uB, vA, uA, vB, uB, vB);

                // Seitenflächen nur wo angrenzende Zelle ein Hole ist
                if (data.isHole(cx, cz - 1))
                    faceB(pos, nrm, uv, idx,
                        xA, tSW, zA,  xB, tSE, zA,
                        xA, bSW, zA,  xB, bSE, zA,
                        0f, 0f, -1f,
                        uA, tSW/CELL_SIZE, uB, tSE/CELL_SIZE, uA, bSW/CELL_SIZE, uB, bSE/CELL_SIZE);

                // The +Z wall uses the same vertex order as the −Z wall but faceA's opposite
                // winding, so it faces the other way. Wall V is height divided by CELL_SIZE, which
                // gives walls the same texel density as the top.
                if (data.isHole(cx, cz + 1))
                    faceA(pos, nrm, uv, idx,
                        xA, tNW, zB,  xB, tNE, zB,
                        xA, bNW, zB,  xB, bNE, zB,
                        0f, 0f, 1f,
                        uA, tNW/CELL_SIZE, uB, tNE/CELL_SIZE, uA, bNW/CELL_SIZE, uB, bNE/CELL_SIZE);

                // Walls facing along X run along z, so their U comes from the cell's z range
                // vA..vB instead of x.
                if (data.isHole(cx - 1, cz))
                    faceA(pos, nrm, uv, idx,
                        xA, tSW, zA,  xA, tNW, zB,
                        xA, bSW, zA,  xA, bNW, zB,
                        -1f, 0f, 0f,
                        vA, tSW/CELL_SIZE, vB, tNW/CELL_SIZE, vA, bSW/CELL_SIZE, vB, bNW/CELL_SIZE);

                // For any wall, the winding agrees with its normal only while the top height at
                // each corner lies above the bottom height.
                if (data.isHole(cx + 1, cz))
                    faceB(pos, nrm, uv, idx,
                        xB, tSE, zA,  xB, tNE, zB,
                        xB, bSE, zA,  xB, bNE, zB,
                        1f, 0f, 0f,
                        vA, tSE/CELL_SIZE, vB, tNE/CELL_SIZE, vA, bSE/CELL_SIZE, vB, bNE/CELL_SIZE);
            }
        }

        // A null return tells the caller to drop the chunk's geometry instead of keeping an empty
        // mesh.
        if (idx.isEmpty()) return null;
        return toMesh(pos, nrm, uv, idx);
    }

    // Quad A: v0=(x0,z0) v1=(x1,z0) v2=(x0,z1) v3=(x1,z1), CCW
    private static void faceA(ArrayList<Float> p, ArrayList<Float> n, ArrayList<Float> t, ArrayList<Integer> i,
                               float x0,float y0,float z0, float x1,float y1,float z1,
                               float x2,float y2,float z2, float x3,float y3,float z3,
                               float nx,float ny,float nz,
                               float u0,float v0,float u1,float v1,float u2,float v2,float u3,float v3) {
        // The quad's base index is the number of vertices so far, since each vertex adds three
        // position floats.
        int b = p.size() / 3;
        addV(p,n,t, x0,y0,z0, nx,ny,nz, u0,v0);
        addV(p,n,t, x1,y1,z1, nx,ny,nz, u1,v1);
        addV(p,n,t, x2,y2,z2, nx,ny,nz, u2,v2);
        addV(p,n,t, x3,y3,z3, nx,ny,nz, u3,v3);
        // Triangles (0,2,3) and (0,3,1) are counter-clockwise seen from +Y for the top quad:
        // cross((0,0,8),(8,0,8)) = (0,64,0).
        i.add(b); i.add(b+2); i.add(b+3);
        i.add(b); i.add(b+3); i.add(b+1);
    }

    /**
     * Same vertex layout as faceA but with triangles (0,1,3) and (0,3,2), the reverse winding, so
     * the quad faces the opposite side; it is used for the bottom, −Z and +X faces.
     */
    private static void faceB(ArrayList<Float> p, ArrayList<Float> n, ArrayList<Float> t, ArrayList<Integer> i,
                               float x0,float y0,float z0, float x1,float y1,float z1,
                               float x2,float y2,float z2, float x3,float y3,float z3,
                               float nx,float ny,float nz,
                               float u0,float v0,float u1,float v1,float u2,float v2,float u3,float v3) {
        int b = p.size() / 3;
        addV(p,n,t, x0,y0,z0, nx,ny,nz, u0,v0);
        addV(p,n,t, x1,y1,z1, nx,ny,nz, u1,v1);
        addV(p,n,t, x2,y2,z2, nx,ny,nz, u2,v2);
        addV(p,n,t, x3,y3,z3, nx,ny,nz, u3,v3);
        i.add(b); i.add(b+1); i.add(b+3);
        i.add(b); i.add(b+3); i.add(b+2);
    }

    /**
     * Appends one vertex to all three lists together. This keeps p.size()/3, n.size()/3 and
     * t.size()/2 equal, which the base index in faceA and faceB depends on.
     */
    private static void addV(ArrayList<Float> p, ArrayList<Float> n, ArrayList<Float> t,
                               float x,float y,float z, float nx,float ny,float nz, float u,float v) {
        p.add(x); p.add(y); p.add(z);
        n.add(nx); n.add(ny); n.add(nz);
        t.add(u); t.add(v);
    }

    private static Mesh toMesh(ArrayList<Float> p, ArrayList<Float> n, ArrayList<Float> t, ArrayList<Integer> ix) {
        FloatBuffer pb = BufferUtils.createFloatBuffer(p.size());
        for (float v : p) pb.put(v);
        FloatBuffer nb = BufferUtils.createFloatBuffer(n.size());
        for (float v : n) nb.put(v);
        FloatBuffer tb = BufferUtils.createFloatBuffer(t.size());
        for (float v : t) tb.put(v);
        IntBuffer   ib = BufferUtils.createIntBuffer(ix.size());
        for (int   v : ix) ib.put(v);

        Mesh m = new Mesh();
        m.setBuffer(VertexBuffer.Type.Position, 3, pb);
        m.setBuffer(VertexBuffer.Type.Normal,   3, nb);
        m.setBuffer(VertexBuffer.Type.TexCoord, 2, tb);
        m.setBuffer(VertexBuffer.Type.Index,    3, ib);
        // Recomputes the bounding volume from the new positions; jME uses it for culling and
        // picking.
        m.updateBound();
        return m;
    }
}
