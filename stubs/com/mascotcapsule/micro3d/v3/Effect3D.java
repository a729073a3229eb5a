// Stand-in for the phone 3D library (MascotCapsule micro3D v3): only the members the game calls.
// It keeps no effect, since nothing is drawn.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public final void setSemiTransparentEnabled(boolean enabled) {
    }

    public final void setShading(int shading) {
    }

    public final void setSphereMap(Texture texture) {
    }
}
