// Stand-in for the phone 3D library (MascotCapsule micro3D v3): only the members the game calls.
// It keeps no layout, since nothing is drawn.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public final void setCenter(int x, int y) {
    }

    public final void setPerspective(int near, int far, int angle) {
    }

    public final void setAffineTrans(AffineTrans trans) {
    }
}
