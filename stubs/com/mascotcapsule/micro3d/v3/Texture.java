// Stand-in for the phone 3D library (MascotCapsule micro3D v3): only the members the game calls.
// It keeps no image.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    public Texture(byte[] data, boolean isForModel) {
    }
}
