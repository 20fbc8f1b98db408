/*
 * Stand-in for ARCore, a device service that no registry here serves. A Pose is a rigid transform:
 * a translation and a rotation quaternion (x, y, z, w), applied rotation first.
 */
package com.google.ar.core;

public class Pose {
    private final float[] t, q;

    public Pose(float[] translation, float[] rotation) {
        t = translation.clone();
        q = rotation.clone();
    }

    public float[] getTranslation() { return t.clone(); }

    public float[] getZAxis() { return rotateVector(new float[] { 0, 0, 1 }); }

    public float[] rotateVector(float[] v) {
        // v + 2w (u × v) + 2 u × (u × v), with u the vector part of q.
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float cx = y * v[2] - z * v[1], cy = z * v[0] - x * v[2], cz = x * v[1] - y * v[0];
        return new float[] { v[0] + 2 * (w * cx + y * cz - z * cy),
                v[1] + 2 * (w * cy + z * cx - x * cz), v[2] + 2 * (w * cz + x * cy - y * cx) };
    }

    public float[] transformPoint(float[] p) {
        float[] r = rotateVector(p);
        for (int i = 0; i < 3; i++) r[i] += t[i];
        return r;
    }

    public Pose inverse() {
        Pose giro = new Pose(new float[3], new float[] { -q[0], -q[1], -q[2], q[3] });
        float[] ti = giro.rotateVector(t);
        return new Pose(new float[] { -ti[0], -ti[1], -ti[2] }, giro.q);
    }

    /** Column-major 4×4 matrix, as OpenGL takes it. */
    public void toMatrix(float[] m, int o) {
        for (int c = 0; c < 3; c++) {
            float[] eje = new float[3];
            eje[c] = 1;
            eje = rotateVector(eje);
            for (int f = 0; f < 3; f++) m[o + 4 * c + f] = eje[f];
            m[o + 4 * c + 3] = 0;
            m[o + 12 + c] = t[c];
        }
        m[o + 15] = 1;
    }
}
