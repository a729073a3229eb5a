// Stand-in for the phone 3D library (MascotCapsule micro3D v3): only the members the game calls.
// A 3x3 rotation in 4096 units with the translation in m03, m13, m23; 4096 is a full turn.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    /**
     * this = a x b; safe when this is a or b.
     */
    public final void multiply(AffineTrans a, AffineTrans b) {
        int[] m = new int[12];
        int[] ma = a.toArray();
        int[] mb = b.toArray();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                long sum = 0;
                for (int k = 0; k < 3; k++) {
                    sum += (long) ma[i * 4 + k] * mb[k * 4 + j];
                }
                m[i * 4 + j] = (int) (sum >> 12) + (j == 3 ? ma[i * 4 + 3] : 0);
            }
        }
        m00 = m[0]; m01 = m[1]; m02 = m[2]; m03 = m[3];
        m10 = m[4]; m11 = m[5]; m12 = m[6]; m13 = m[7];
        m20 = m[8]; m21 = m[9]; m22 = m[10]; m23 = m[11];
    }

    private int[] toArray() {
        return new int[] { m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23 };
    }

    public final void rotationX(int r) {
        int c = cos(r);
        int s = sin(r);
        setRotation(4096, 0, 0, 0, c, -s, 0, s, c);
    }

    public final void rotationY(int r) {
        int c = cos(r);
        int s = sin(r);
        setRotation(c, 0, s, 0, 4096, 0, -s, 0, c);
    }

    private void setRotation(int a00, int a01, int a02, int a10, int a11, int a12, int a20, int a21, int a22) {
        m00 = a00; m01 = a01; m02 = a02;
        m10 = a10; m11 = a11; m12 = a12;
        m20 = a20; m21 = a21; m22 = a22;
    }

    private static int cos(int r) {
        return (int) Math.floor(Math.cos(r * Math.PI / 2048) * 4096 + 0.5);
    }

    private static int sin(int r) {
        return (int) Math.floor(Math.sin(r * Math.PI / 2048) * 4096 + 0.5);
    }

    public final Vector3D transPoint(Vector3D v) {
        return new Vector3D((int) (((long) m00 * v.x + (long) m01 * v.y + (long) m02 * v.z) >> 12) + m03,
                (int) (((long) m10 * v.x + (long) m11 * v.y + (long) m12 * v.z) >> 12) + m13,
                (int) (((long) m20 * v.x + (long) m21 * v.y + (long) m22 * v.z) >> 12) + m23);
    }

    /**
     * A view transform for an eye at position looking along look: its rows are the view axes
     * (x side, y up, z along look) and the translation moves the eye to the origin.
     */
    public final void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        Vector3D z = new Vector3D(look.x, look.y, look.z);
        z.unit();
        Vector3D x = Vector3D.outerProduct(up, z);
        x.unit();
        Vector3D y = Vector3D.outerProduct(z, x);
        y.unit();
        setRotation(x.x, x.y, x.z, y.x, y.y, y.z, z.x, z.y, z.z);
        m03 = 0;
        m13 = 0;
        m23 = 0;
        Vector3D t = transPoint(position);
        m03 = -t.x;
        m13 = -t.y;
        m23 = -t.z;
    }
}
