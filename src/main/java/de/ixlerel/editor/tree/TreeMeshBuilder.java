/*
 * Generates a procedural tree as two jME meshes, bark and leaves, from TreeParams. build walks a
 * stack of BranchTask segments depth-first, emitting a tapered cylinder for each and pushing side
 * branches plus a short leader until depth reaches zero, where leaf clusters go. Geometry is
 * appended to two VertexCollector instances, each numbering its own vertices, and converted to
 * meshes at the end. One Random seeded from the params drives every jitter, so equal params and
 * quality give the same tree. Each vertex carries a wind weight that rises from trunk toward the
 * tips.
 */
package de.ixlerel.editor.tree;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

public class TreeMeshBuilder {

    /**
     * Result of build: bark and leaf meshes, plus a box computed from bark vertex positions only.
     */
    public record MeshResult(Mesh bark, Mesh leaves, BoundingBox bounds) {}

    /**
     * At qualityMul 0.5 or above, rings have eight sides and the full depth is used; below it,
     * four sides and one level fewer. Tasks are popped LIFO, so the order of random draws, and
     * thus the shape, is fixed for a seed.
     */
    public MeshResult build(TreeParams p, float qualityMul) {

        int ringSegs = qualityMul >= 0.5f ? 8 : 4;
        // With branchDepth 0 this gives 1 at low quality but 0 at full quality, because of the
        // lower limit of one.
        int maxDepth = qualityMul >= 0.5f ? p.branchDepth : Math.max(1, p.branchDepth - 1);

        Random rng = new Random(p.seed);

        VertexCollector bark = new VertexCollector();
        VertexCollector foliage = new VertexCollector();

        Deque<BranchTask> stack = new ArrayDeque<>();
        stack.push(new BranchTask(
                Vector3f.ZERO,
                Vector3f.UNIT_Y,
                p.trunkHeight,
                p.trunkRadius,
                p.trunkFlexibility,
                maxDepth
        ));

        while (!stack.isEmpty()) {

            BranchTask task = stack.pop();

            // add and mult return new vectors, so the shared ZERO and UNIT_Y constants used by the
            // trunk task stay unchanged.
            Vector3f end = task.start().add(task.dir().mult(task.length()));

            // Fraction of the way from root to tips: with maxDepth 3 the trunk (depth 3) gives
            // 0.25 and a depth-0 segment gives 1.
            float depthT = 1f - (task.depth() / (float)(maxDepth + 1));

            // Linear blend from the segment's base wind toward branchFlexibility; with defaults
            // and maxDepth 3 the trunk top gets 0.05 + 0.85 × 0.25 = 0.2625, and depth-0 segments
            // reach exactly 0.9.
            float windTop = task.windBase()
                    + (p.branchFlexibility - task.windBase()) * depthT;

            // Only the top ring's value is clamped; the bottom ring uses windBase as given.
            windTop = FastMath.clamp(windTop, 0f, 1f);

            addCylinder(
                    bark,
                    task.start(),
                    end,
                    task.radius(),
                    task.radius() * p.radiusFactor,
                    task.windBase(),
                    windTop,
                    ringSegs
            );

            if (task.depth() > 0) {

                for (int i = 0; i < p.branchCount; i++) {

                    // Branches are spread evenly around the parent, 120° apart for three, each
                    // shifted by up to ±0.3 radians.
                    float yaw =
                            (FastMath.TWO_PI * i / p.branchCount)
                            + (rng.nextFloat() - 0.5f) * 0.6f;

                    // Tilt from the parent in degrees, jittered by up to ±7.5°.
                    float angle =
                            p.branchAngle
                            + (rng.nextFloat() - 0.5f) * 15f;

                    Vector3f newDir =
                            branchDir(task.dir(), yaw, angle);

                    // Scaled by lengthFactor and a random factor in [0.85, 1.15); with defaults a
                    // 10-unit trunk gives children of about 5.3 to 7.1.
                    float newLen =
                            task.length()
                            * p.lengthFactor
                            * (0.85f + rng.nextFloat() * 0.3f);

                    float newRadius =
                            task.radius() * p.radiusFactor;

                    // Children attach along the upper half of the parent, between 50% and 100% of
                    // its length.
                    float splitT =
                            0.5f + rng.nextFloat() * 0.5f;

                    Vector3f splitPoint =
                            task.start().add(
                                    task.dir().mult(task.length() * splitT)
                            );

                    // Children start with the parent's top wind weight, so the gradient continues
                    // across joints.
                    stack.push(new BranchTask(
                            splitPoint,
                            newDir,
                            newLen,
                            newRadius,
                            windTop,
                            task.depth() - 1
                    ));
                }

                // Sideways jitter of up to ±0.075 in x and z bends the leader slightly off the
                // parent axis.
                Vector3f side = new Vector3f(
                        (rng.nextFloat() - 0.5f) * 0.15f,
                        0,
                        (rng.nextFloat() - 0.5f) * 0.15f
                );

                Vector3f leaderDir =
                        task.dir().add(side).normalizeLocal();

                // The leader continues from the parent's end at 35% of its length and 90% of a
                // side branch's radius; pushed last, it is the next task popped.
                stack.push(new BranchTask(
                        end,
                        leaderDir,
                        task.length() * 0.35f,
                        task.radius() * p.radiusFactor * 0.9f,
                        windTop,
                        task.depth() - 1
                ));

            } else if (p.generateLeaves) {

                // Leaves go at the end of every depth-0 segment, side branches and leaders alike.
                addLeafCluster(
                        foliage,
                        end,
                        windTop,
                        p.leafScale,
                        rng
                );
            }
        }

        // Only bark vertices are measured; leaf quads around the tips can extend past this box.
        BoundingBox bounds =
                computeBounds(bark);

        return new MeshResult(
                bark.toMesh(),
                foliage.toMesh(),
                bounds
        );
    }

    /**
     * Appends an open tube with radial normals, u around the ring and v from 0 at the bottom to 1
     * at the top. With eight segments it adds 18 vertices and 16 triangles, indexed from the
     * collector's current vertex count.
     */
    private static void addCylinder(
            VertexCollector vc,
            Vector3f start,
            Vector3f end,
            float rBot,
            float rTop,
            float windBot,
            float windTop,
            int ringSegs) {

        Vector3f axis =
                end.subtract(start);

        // A near-zero axis cannot be normalised into a usable frame, so the segment is skipped.
        if (axis.lengthSquared() < 1e-6f)
            return;

        axis.normalizeLocal();

        // Crossing with UNIT_Y gives a perpendicular unless the axis is nearly vertical, where the
        // product would be near zero, so UNIT_X is used instead.
        Vector3f side =
                Math.abs(axis.y) < 0.9f
                        ? axis.cross(Vector3f.UNIT_Y).normalizeLocal()
                        : axis.cross(Vector3f.UNIT_X).normalizeLocal();

        // side, up and axis form an orthonormal frame; ring points are cos·side + sin·up times the
        // radius.
        Vector3f up =
                axis.cross(side).normalizeLocal();

        int base =
                vc.vertexCount;

        // ringSegs + 1 vertices: the last repeats the first position at angle 2π but with u = 1,
        // so texture coordinates do not wrap backwards at the seam.
        for (int s = 0; s <= ringSegs; s++) {

            float angle =
                    (FastMath.TWO_PI * s) / ringSegs;

            float cs =
                    FastMath.cos(angle);

            float sn =
                    FastMath.sin(angle);

            float nx =
                    cs * side.x + sn * up.x;

            float ny =
                    cs * side.y + sn * up.y;

            float nz =
                    cs * side.z + sn * up.z;

            vc.add(
                    start.x + nx * rBot,
                    start.y + ny * rBot,
                    start.z + nz * rBot,
                    nx, ny, nz,
                    s / (float) ringSegs,
                    0f,
                    windBot
            );
        }

        for (int s = 0; s <= ringSegs; s++) {

            float angle =
                    (FastMath.TWO_PI * s) / ringSegs;

            float cs =
                    FastMath.cos(angle);

            float sn =
                    FastMath.sin(angle);

            float nx =
                    cs * side.x + sn * up.x;

            float ny =
                    cs * side.y + sn * up.y;

            float nz =
                    cs * side.z + sn * up.z;

            vc.add(
                    end.x + nx * rTop,
                    end.y + ny * rTop,
                    end.z + nz * rTop,
                    nx, ny, nz,
                    s / (float) ringSegs,
                    1f,
                    windTop
            );
        }

        // The bottom ring holds ringSegs + 1 vertices, so the top ring starts right after it.
        int topBase =
                base + ringSegs + 1;

        for (int s = 0; s < ringSegs; s++) {

            int i00 = base + s;
            int i10 = base + s + 1;

            int i01 = topBase + s;
            int i11 = topBase + s + 1;

            vc.tri(i00, i10, i11);
            vc.tri(i00, i11, i01);
        }
    }

    /**
     * Scatters crossed leaf quads around a branch tip, all sharing the tip's wind weight.
     */
    private static void addLeafCluster(
            VertexCollector vc,
            Vector3f tip,
            float wind,
            float leafScale,
            Random rng) {

        // nextInt(3) returns 0 to 2, so 4 to 6 leaves.
        int leaves = 4 + rng.nextInt(3);

        for (int i = 0; i < leaves; i++) {

            // Offsets span ±0.4 × leafScale horizontally and ±0.2 × leafScale vertically, so
            // clusters are flatter than wide.
            float ox =
                    (rng.nextFloat() - 0.5f)
                    * leafScale * 0.8f;

            float oy =
                    (rng.nextFloat() - 0.5f)
                    * leafScale * 0.4f;

            float oz =
                    (rng.nextFloat() - 0.5f)
                    * leafScale * 0.8f;

            float sz =
                    leafScale
                    * (0.7f + rng.nextFloat() * 0.6f);

            float rot =
                    rng.nextFloat()
                    * FastMath.TWO_PI;

            addLeafQuad(
                    vc,
                    tip.x + ox,
                    tip.y + oy,
                    tip.z + oz,
                    sz,
                    wind,
                    rot
            );
        }
    }

    /**
     * Builds two vertical quads crossing at right angles about the centre, turned by rotY around
     * the vertical axis. Each is size wide and 1.3 × size tall with upward normals; together they
     * add 8 vertices and 8 triangles.
     */
    private static void addLeafQuad(
            VertexCollector vc,
            float cx,
            float cy,
            float cz,
            float size,
            float wind,
            float rotY) {

        float cs =
                FastMath.cos(rotY);

        float sn =
                FastMath.sin(rotY);

        float hw =
                size * 0.5f;

        float hh =
                size * 0.65f;

        int i0 =
                vc.vertexCount;

        vc.add(cx - hw*cs, cy - hh, cz - hw*sn,
                0,1,0, 0,0, wind);

        vc.add(cx + hw*cs, cy - hh, cz + hw*sn,
                0,1,0, 1,0, wind);

        vc.add(cx + hw*cs, cy + hh, cz + hw*sn,
                0,1,0, 1,1, wind);

        vc.add(cx - hw*cs, cy + hh, cz - hw*sn,
                0,1,0, 0,1, wind);

        // both windings so the quad is visible from either side
        vc.tri(i0, i0+1, i0+2);
        vc.tri(i0, i0+2, i0+3);
        vc.tri(i0+2, i0+1, i0);
        vc.tri(i0+3, i0+2, i0);

        // Read after the first quad's four vertices; this quad's edge runs along (−sin rotY, 0,
        // cos rotY), perpendicular to the first.
        int i1 =
                vc.vertexCount;

        vc.add(cx + hw*sn, cy - hh, cz - hw*cs,
                0,1,0, 0,0, wind);

        vc.add(cx - hw*sn, cy - hh, cz + hw*cs,
                0,1,0, 1,0, wind);

        vc.add(cx - hw*sn, cy + hh, cz + hw*cs,
                0,1,0, 1,1, wind);

        vc.add(cx + hw*sn, cy + hh, cz - hw*cs,
                0,1,0, 0,1, wind);

        vc.tri(i1, i1+1, i1+2);
        vc.tri(i1, i1+2, i1+3);
        vc.tri(i1+2, i1+1, i1);
        vc.tri(i1+3, i1+2, i1);
    }

    /**
     * Returns a unit direction tilted deg degrees from parent, then spun yaw radians around
     * parent, so deg sets the spread and yaw picks the side.
     */
    private static Vector3f branchDir(
            Vector3f parent,
            float yaw,
            float deg) {

        Vector3f side =
                Math.abs(parent.y) < 0.9f
                        ? parent.cross(Vector3f.UNIT_Y).normalizeLocal()
                        : parent.cross(Vector3f.UNIT_X).normalizeLocal();

        Quaternion q1 =
                new Quaternion().fromAngleAxis(
                        deg * FastMath.DEG_TO_RAD,
                        side
                );

        Vector3f tilted =
                q1.mult(parent).normalizeLocal();

        Quaternion q2 =
                new Quaternion().fromAngleAxis(
                        yaw,
                        parent
                );

        return q2.mult(tilted).normalizeLocal();
    }

    /**
     * Axis-aligned box over the collector's positions; with none, a default BoundingBox is
     * returned.
     */
    private static BoundingBox computeBounds(
            VertexCollector vc) {

        if (vc.pos.isEmpty())
            return new BoundingBox();

        float mnX=Float.MAX_VALUE,
              mnY=Float.MAX_VALUE,
              mnZ=Float.MAX_VALUE;

        float mxX=-Float.MAX_VALUE,
              mxY=-Float.MAX_VALUE,
              mxZ=-Float.MAX_VALUE;

        for (int i=0;i<vc.pos.size();i+=3) {

            float x=vc.pos.get(i),
                  y=vc.pos.get(i+1),
                  z=vc.pos.get(i+2);

            mnX=Math.min(mnX,x);
            mxX=Math.max(mxX,x);

            mnY=Math.min(mnY,y);
            mxY=Math.max(mxY,y);

            mnZ=Math.min(mnZ,z);
            mxZ=Math.max(mxZ,z);
        }

        Vector3f c=new Vector3f(
                (mnX+mxX)*0.5f,
                (mnY+mxY)*0.5f,
                (mnZ+mxZ)*0.5f
        );

        Vector3f e=new Vector3f(
                (mxX-mnX)*0.5f,
                (mxY-mnY)*0.5f,
                (mxZ-mnZ)*0.5f
        );

        // BoundingBox takes the centre and half-extents, not min and max.
        return new BoundingBox(c,e.x,e.y,e.z);
    }

    /**
     * Growable vertex store with one list per attribute; indices refer to vertices by order of
     * addition.
     */
    private static final class VertexCollector {

        final List<Float> pos=new ArrayList<>();
        final List<Float> norm=new ArrayList<>();
        final List<Float> uv=new ArrayList<>();
        final List<Float> col=new ArrayList<>();
        final List<Integer> idx=new ArrayList<>();

        int vertexCount=0;

        /**
         * Each call appends one entry per attribute, keeping every list in step with vertexCount.
         */
        void add(
                float px,float py,float pz,
                float nx,float ny,float nz,
                float u,float v,
                float windVal) {

            pos.add(px);pos.add(py);pos.add(pz);

            norm.add(nx);norm.add(ny);norm.add(nz);

            uv.add(u);uv.add(v);

            // wind weight is stored in the red channel of the vertex color
            col.add(windVal);
            col.add(0f);
            col.add(0f);
            col.add(1f);

            vertexCount++;
        }

        void tri(int a,int b,int c){
            idx.add(a);
            idx.add(b);
            idx.add(c);
        }

        /**
         * Copies the lists into direct buffers; with no vertices it returns a mesh with no buffers
         * set.
         */
        Mesh toMesh(){

            if(vertexCount==0)
                return new Mesh();

            FloatBuffer pb=
                    BufferUtils.createFloatBuffer(vertexCount*3);

            FloatBuffer nb=
                    BufferUtils.createFloatBuffer(vertexCount*3);

            FloatBuffer tb=
                    BufferUtils.createFloatBuffer(vertexCount*2);

            FloatBuffer vb=
                    BufferUtils.createFloatBuffer(vertexCount*4);

            IntBuffer ib=
                    BufferUtils.createIntBuffer(idx.size());

            for(float f:pos)pb.put(f);
            for(float f:norm)nb.put(f);
            for(float f:uv)tb.put(f);
            for(float f:col)vb.put(f);

            for(int i:idx)ib.put(i);

            Mesh m=new Mesh();

            m.setBuffer(VertexBuffer.Type.Position,3,pb);
            m.setBuffer(VertexBuffer.Type.Normal,3,nb);
            m.setBuffer(VertexBuffer.Type.TexCoord,2,tb);
            m.setBuffer(VertexBuffer.Type.Color,4,vb);
            // Three indices per element, matching the triangles written by tri.
            m.setBuffer(VertexBuffer.Type.Index,3,ib);

            m.updateBound();

            return m;
        }
    }
}
