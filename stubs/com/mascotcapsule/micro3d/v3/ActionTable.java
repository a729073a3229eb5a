// Stand-in for the phone 3D library (MascotCapsule micro3D v3): only the members the game calls.
// Its data holds one byte a action: that action's frame count.
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
    private final byte[] frames;

    public ActionTable(byte[] data) {
        frames = data;
    }

    public final int getNumActions() {
        return frames.length;
    }

    /**
     * The frame count in 1/65536 frame units.
     */
    public final int getNumFrame(int action) {
        return (frames[action] & 0xff) << 16;
    }
}
