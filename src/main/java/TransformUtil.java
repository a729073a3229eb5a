/*
 * Fills micro3d affine transforms in place and returns the same object so calls can be chained.
 * identity resets a transform to no rotation and no translation. lookAt writes a rotation whose
 * third column points from one point toward another.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class TransformUtil {

    /**
     * 0x1000 on the diagonal is this library's fixed-point 1.
     */
    public static final AffineTrans identity(AffineTrans trans) {
        trans.m00 = 0x1000;
        trans.m10 = 0;
        trans.m20 = 0;
        trans.m01 = 0;
        trans.m11 = 0x1000;
        trans.m21 = 0;
        trans.m02 = 0;
        trans.m12 = 0;
        trans.m22 = 0x1000;
        trans.m03 = 0;
        trans.m13 = 0;
        trans.m23 = 0;
        return trans;
    }

    /**
     * Writes only the 3x3 part, so m03, m13 and m23 keep whatever out already held. The columns
     * are side, up and forward in that order. up is rebuilt from forward and side, so all three
     * axes are perpendicular even when upVector is not. Each call allocates three vectors.
     */
    public static final AffineTrans lookAt(AffineTrans out, Vector3D from, Vector3D to, Vector3D upVector) {
        Vector3D side = new Vector3D();
        Vector3D forward = new Vector3D();
        Vector3D up = new Vector3D();
        forward.set(to.x - from.x,
                to.y - from.y,
                to.z - from.z);
        forward.unit();
        side.set(Vector3D.outerProduct(upVector, forward));
        side.unit();
        up.set(Vector3D.outerProduct(forward, side));
        up.unit();
        out.m00 = side.x;
        out.m10 = side.y;
        out.m20 = side.z;
        out.m01 = up.x;
        out.m11 = up.y;
        out.m21 = up.z;
        out.m02 = forward.x;
        out.m12 = forward.y;
        out.m22 = forward.z;
        return out;
    }

}
