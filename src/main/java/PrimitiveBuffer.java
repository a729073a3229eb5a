/*
 * Collects primitives for the micro3d renderer into chunks of 255, where each chunk has parallel
 * vertex, normal, texture-coordinate and color arrays, and flushes them through renderPrimitives.
 * allocate must run first to size the arrays from the flags. append then fills the current chunk,
 * and render draws every full chunk plus the partial one and empties the buffer, so primitives
 * have to be appended again before each render.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class PrimitiveBuffer {

    /**
     * count is the number of full chunks, and index is the number of entries in the chunk being
     * filled.
     */
    private int count;
    private int index;
    private int flags;
    private int[][] vertexBuffers;
    private int[][] normalBuffers;
    private int[][] texCoordBuffers;
    private int[][] colorBuffers;
    private int bufferCount;
    private int vertexStride;
    private int normalStride;
    private int texStride;

    public PrimitiveBuffer() {
        count = 0;
        index = 0;
        flags = 0;
        vertexBuffers = null;
        normalBuffers = null;
        texCoordBuffers = null;
        colorBuffers = null;
        bufferCount = 2;
        vertexStride = 0;
        normalStride = 0;
        texStride = 0;
    }

    /**
     * The count argument is the number of chunks, so capacity is count * 255 primitives. Flag bit
     * 0x4000000 gives four points per primitive, otherwise any bit of 0x3000000 gives three, and
     * any other flags return false. With four points, vertexStride is 12 and each vertex chunk
     * holds 3060 ints.
     */
    public final boolean allocate(int count, int flags) {
        this.flags = flags;
        bufferCount = count;
        int unit;
        if ((flags & 0x4000000) != 0) {
            unit = 4;
        } else if ((flags & 0x3000000) != 0) {
            unit = 3;
        } else {
            return false;
        }
        vertexStride = 3 * unit;
        vertexBuffers = new int[bufferCount][255 * vertexStride];
        // Normals take one entry per point when any bit of 0x300 is set; otherwise there is a
        // single normal per primitive.
        if ((flags & 0x300) != 0) {
            normalStride = 3 * unit;
        } else {
            normalStride = 3;
        }
        normalBuffers = new int[bufferCount][255 * normalStride];
        texStride = 2 * unit;
        texCoordBuffers = new int[bufferCount][255 * texStride];
        colorBuffers = new int[bufferCount][255];
        return true;
    }

    public final void render(Graphics3D g3d, Texture tex, FigureLayout light, Effect3D eff) {
        if (count == 0 && index <= 0) {
            return;
        }
        int primitiveCount = 0;
        // The final pass, where i == count, draws the partly filled chunk and is skipped when that
        // chunk is empty.
        for (int i = 0; i <= count; i++) {
            if (i == count) {
                primitiveCount = index;
                if (index <= 0) {
                    break;
                }
            } else {
                primitiveCount = 255;
            }
            g3d.renderPrimitives(tex, 0, 0, light, eff, flags | 0x80, primitiveCount, vertexBuffers[i], normalBuffers[i], texCoordBuffers[i], colorBuffers[i]);
        }

        // Only the counters are cleared; array contents stay until later appends overwrite them.
        count = 0;
        index = 0;
    }

    /**
     * Copies one primitive's data into slot index of chunk count, and a null normalData leaves
     * that slot's normal unchanged. When all chunks are full, the array access throws and the
     * primitive is dropped without advancing.
     */
    public final void append(int[] vertexData, int[] normalData, int[] texData, int color) {
        int vertexBufIndex = index * vertexStride;
        try {
            // The vertex copy has its own try, so a failure there does not stop the rest of the
            // primitive from being stored.
            for (int i = 0; i < vertexStride; i++) {
                vertexBuffers[count][vertexBufIndex + i] = vertexData[i];
            }

        } catch (Exception exception) {
        }
        try {
            if (normalData != null) {
                int normalBufIndex = index * normalStride;
                for (int i = 0; i < normalStride; i++) {
                    normalBuffers[count][normalBufIndex + i] = normalData[i];
                }

            }
            int uvBufIndex = index * texStride;
            for (int j = 0; j < texStride; j++) {
                texCoordBuffers[count][uvBufIndex + j] = texData[j];
            }

            colorBuffers[count][index] = color;
            index++;
            // The 255th entry closes the chunk, so the next append starts in chunk count + 1.
            if (index >= 255) {
                count++;
                index = 0;
            }
        } catch (Exception exception) {
        }
    }
}
