// Stand-in for the phone 3D library (MascotCapsule micro3D v3): only the members the game calls.
// Fixed point: 4096 is 1.0.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3D v) {
        set(v.x, v.y, v.z);
    }

    /**
     * Scales the vector to length 4096; a zero vector stays zero.
     */
    public final void unit() {
        long lx = x;
        long ly = y;
        long lz = z;
        double length = Math.sqrt((double) (lx * lx + ly * ly + lz * lz));
        if (length == 0) {
            return;
        }
        x = (int) (lx * 4096 / length);
        y = (int) (ly * 4096 / length);
        z = (int) (lz * 4096 / length);
    }

    /**
     * The cross product a x b, back in 4096 units.
     */
    public static final Vector3D outerProduct(Vector3D a, Vector3D b) {
        return new Vector3D((int) (((long) a.y * b.z - (long) a.z * b.y) >> 12),
                (int) (((long) a.z * b.x - (long) a.x * b.z) >> 12),
                (int) (((long) a.x * b.y - (long) a.y * b.x) >> 12));
    }
}
