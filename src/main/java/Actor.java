/*
 * Drives one animated figure: each update advances the current action's frame time and, when it
 * passes the action's frame count, switches action by a table chosen by state. render poses the
 * figure at that frame and draws it. The start, jump and move methods set state and action
 * together, and position is kept in the translation column of the same transform that holds
 * facing. setFigure must come before update or render, since the figure and action table start
 * null.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Actor {
    private int frameTime = 0;
    private int actionId = 10;
    /**
     * 2 runs updateReturn, 4 and 5 run updateFall and any other value runs updateCycle; moveBy and
     * startHit act only in state 0.
     */
    public int state = 0;
    /**
     * Rotation sits in m00..m22 with 4096 as 1.0, and the position in m03, m13, m23.
     */
    private AffineTrans transform = new AffineTrans();

    private static final int FRAME_INCREMENT = 131072;

    private Figure figure = null;
    private ActionTable actionTable = null;

    public Actor() {
        TransformUtil.identity(transform);
    }

    public final void update() {
        if (state == 2) {
            updateReturn();
        } else if (state == 4 || state == 5) {
            updateFall();
        } else {
            updateCycle();
        }
    }

    private void updateCycle() {
        frameTime += FRAME_INCREMENT;

        int totalFrames = actionTable.getNumFrame(actionId);
        // Subtracting totalFrames below, rather than zeroing, carries the overshoot into the next
        // action, though the count used is that of the action just finished.
        if (frameTime > totalFrames) {
            // Actions without a case loop; the others chain to the next action, and 3 also puts
            // the actor back into state 0.
            switch (actionId) {
                case 0:
                    actionId = 1;
                    break;
                case 3:
                    actionId = 10;
                    state = 0;
                    break;
                case 5:
                    actionId = 10;
                    break;
                case 7:
                    actionId = 2;
                    break;
                case 8:
                    actionId = 6;
                    break;
                case 9:
                    actionId = 4;
                    break;
            }

            frameTime -= totalFrames;
        }
    }

    private void updateFall() {
        frameTime += FRAME_INCREMENT;

        int totalFrames = actionTable.getNumFrame(actionId);

        // y falls 200 per update in both falling states, whatever the frame; state 5 changes
        // nothing else, so it keeps dropping.
        transform.m13 -= 200;

        if (frameTime > totalFrames) {
            switch (actionId) {
                case 0: {
                    actionId = 1;
                    break;
                }
                case 1: {
                    // Checked only when action 1 wraps, so the switch to state 5 can lag the
                    // crossing; from y 0 it takes 26 updates to pass -5120.
                    if (transform.m13 < -5120) {
                        actionId = 1;
                        state = 5;
                    }
                    break;
                }
                case 2: {
                    actionId = 0;
                    break;
                }
                case 7: {
                    actionId = 2;
                    break;
                }
            }

            frameTime -= totalFrames;
        }
    }

    public final void updateReturn() {
        // Each update lowers y by 25 and moves z on by 50 until y reaches 0, so a jump of 100
        // lands after 4 updates; a negative y is clamped to 0.
        if (transform.m13 > 0) {
            transform.m13 -= 25;
            transform.m23 += 50;
        } else {
            transform.m13 = 0;
        }

        frameTime += FRAME_INCREMENT;
        int totalFrames = actionTable.getNumFrame(actionId);

        if (frameTime > totalFrames) {
            switch (actionId) {
                case 2: {
                    // State 1 hands control to updateCycle, where action 2 has no case and so
                    // repeats.
                    state = 1;
                    break;
                }
                case 4: {
                    if (transform.m13 <= 0) {
                        actionId = 2;
                    }
                    break;
                }
                case 9: {
                    actionId = 4;
                    break;
                }
            }

            frameTime -= totalFrames;
        }
    }

    public final void render(Graphics3D g3d, FigureLayout layout, Effect3D effect, AffineTrans parentTrans) {
        figure.setPosture(actionTable, actionId, frameTime);

        AffineTrans localTrans = new AffineTrans();

        // The z shift by 64 exists only for the draw and is undone straight after, so getPosition
        // never sees it.
        transform.m23 = transform.m23 + 64;
        localTrans.multiply(parentTrans, transform);
        transform.m23 = transform.m23 - 64;

        layout.setAffineTrans(localTrans);

        g3d.renderFigure(figure, 0, 0, layout, effect);
    }

    public final void setFigure(Figure fig, ActionTable table) {
        frameTime = 0;
        actionId = 10;
        state = 0;
        figure = fig;
        actionTable = table;
        TransformUtil.identity(transform);
    }

    /**
     * Returns true only for a nonzero step in state 0. Action 8 starts unless 8 or its follow-up 6
     * is already playing, so repeated calls don't restart it; with applyPosition the step is added
     * to the translation as lookAt left it.
     */
    public final boolean moveBy(int dx, int dy, int dz, boolean applyPosition) {
        if (state != 0) {
            return false;
        }

        if (dx == 0 && dy == 0 && dz == 0) {
            // A zero step switches to action 5 unless 10 or 5 is already playing, and still
            // returns false.
            if (actionId != 10 && actionId != 5) {
                actionId = 5;
                frameTime = 0;
            }

            return false;
        }

        Vector3D pos = new Vector3D();
        Vector3D target = new Vector3D();
        Vector3D up = new Vector3D(0, 4096, 0);

        getPosition(pos);

        target.x = pos.x + dx;
        target.y = pos.y + dy;
        target.z = pos.z + dz;

        TransformUtil.lookAt(transform, pos, target, up);

        if (actionId != 6 && actionId != 8) {
            frameTime = 0;
            actionId = 8;
        }

        if (applyPosition) {
            setPosition(transform.m03 + dx, transform.m13 + dy, transform.m23 + dz);
        }

        return true;
    }

    public final boolean startHit() {
        if (state != 0) {
            return false;
        }

        // frameTime is not reset, so action 7 starts at the old action's frame.
        state = 1;

        actionId = 7;
        return true;
    }

    public final boolean startDefeat() {
        // Unconditional; state 3 runs updateCycle, where action 3 ends by going to 10 and state 0.
        state = 3;
        actionId = 3;
        return true;
    }

    public final boolean jump(int height) {
        if (height <= 0) {
            return false;
        }

        transform.m13 = height;

        state = 2;

        // Only a fresh jump resets rotation, to unit x and y with z negated, and starts 9;
        // updateReturn then goes 9 to 4, 4 to 2 once landed, and 2 ends in state 1.
        if (actionId != 4 && actionId != 9) {
            transform.m00 = 4096;
            transform.m10 = 0;
            transform.m20 = 0;
            transform.m01 = 0;
            transform.m11 = 4096;
            transform.m21 = 0;
            transform.m02 = 0;
            transform.m12 = 0;
            transform.m22 = -4096;
            actionId = 9;
        }

        return true;
    }

    public final boolean startRecover() {
        state = 4;

        // updateFall runs 7 to 2, 2 to 0 and 0 to 1, so starting at 0 from 2 skips ahead.
        if (actionId == 2) {
            actionId = 0;
        } else {
            actionId = 7;
        }

        return true;
    }

    public final void setPosition(int x, int y, int z) {
        transform.m03 = x;
        transform.m13 = y;
        transform.m23 = z;
    }

    public final Vector3D getPosition(Vector3D pos) {
        pos.x = transform.m03;
        pos.y = transform.m13;
        pos.z = transform.m23;

        return pos;
    }
}
