// Stand-in for the phone 3D library (MascotCapsule micro3D v3): only the members the game calls.
// It keeps no model and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    public Figure(byte[] data) {
    }

    public final void setTexture(Texture texture) {
    }

    public final void setPosture(ActionTable table, int action, int frame) {
    }
}
