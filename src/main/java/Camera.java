/*
 * Eases a camera eye and look direction towards goal values each call and rebuilds the lookAt
 * transform from them. target, like lookDelta, holds a direction from the eye rather than a point,
 * as each is computed as point minus eye. follow tracks an actor, followStage frames the board,
 * and update switches between chasing the player and a fixed transition view, storing the previous
 * call's mode in following. init must run first, since it creates the transform.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Camera {
    public Vector3D position = new Vector3D();
    public Vector3D target = new Vector3D();
    public Vector3D up = new Vector3D(0, 4096, 0);
    /**
     * Set by init, whose parameters come in x, unused, z, y order.
     */
    public int offsetX, offsetZ, offsetY;

    public AffineTrans transform;

    public boolean following = false;

    /**
     * cameraPos is the eye goal and lookDelta the look direction goal; the easing steps move
     * position and target towards them.
     */
    public Vector3D cameraPos = new Vector3D();
    public Vector3D delta = new Vector3D();
    public Vector3D lookDelta = new Vector3D();

    /**
     * When set, the next chase snaps the eye onto the player plus offsets instead of easing.
     */
    public boolean needsReset = true;

    public final void init(int camOffsetX, int unused, int camOffsetZ, int camOffsetY) {
        offsetX = camOffsetX;
        offsetY = camOffsetY;
        offsetZ = camOffsetZ;

        transform = new AffineTrans();
    }

    public final void follow(Actor actor) {
        Vector3D pos = new Vector3D();
        actor.getPosition(pos);

        // The eye goal is offset 2560, 1024, 1536 from the actor and looks back at it; for an
        // actor at the origin the goal direction is -2560, -1024, -1536. Both ease by a fifth of
        // the gap per call.
        cameraPos.x = pos.x + 2560;
        cameraPos.y = pos.y + 1024;
        cameraPos.z = pos.z + 1536;

        lookDelta.x = pos.x - cameraPos.x;
        lookDelta.y = pos.y - cameraPos.y;
        lookDelta.z = pos.z - cameraPos.z;

        position.x += smoothStep(position.x, cameraPos.x, 5);
        position.y += smoothStep(position.y, cameraPos.y, 5);
        position.z += smoothStep(position.z, cameraPos.z, 5);

        target.x += smoothStep(target.x, lookDelta.x, 5);
        target.y += smoothStep(target.y, lookDelta.y, 5);
        target.z += smoothStep(target.z, lookDelta.z, 5);

        transform.lookAt(position, target, up);
    }

    public final void followStage(Stage stage, boolean isTransition) {
        int focusRow;
        if (!isTransition) {
            focusRow = stage.getRows();
        } else {
            focusRow = stage.getFocusRow();
            if (focusRow < 0) {
                focusRow = 0;
            }
        }

        // Cells are 512 units. With width 7 and focus row 5 the eye goal is 7168, offsetY, 5120
        // and the look goal -3584 in x and -2560 in z.
        cameraPos.x = (stage.getWidth() + 7) << 9;
        cameraPos.y = offsetY;
        cameraPos.z = (focusRow + 5) << 9;

        lookDelta.x = (stage.getWidth() << 9) - cameraPos.x;
        lookDelta.y = -1024 - offsetY;
        lookDelta.z = (focusRow << 9) - cameraPos.z;

        position.x += smoothStep(position.x, cameraPos.x, 3);
        position.y += smoothStep(position.y, cameraPos.y, 3);
        position.z += smoothStep(position.z, cameraPos.z, 3);

        target.x += smoothStep(target.x, lookDelta.x, 3);
        target.y += smoothStep(target.y, lookDelta.y, 3);
        target.z += smoothStep(target.z, lookDelta.z, 3);

        transform.lookAt(position, target, up);
    }

    public final void update(Vector3D playerPos, BlockWall wall, Stage stage, boolean isTransition) {
        // Entering a transition fixes the goals once and starts easing, during it only easing
        // runs, and on leaving it eases once more and makes the next chase snap back to the
        // player.
        if (!isTransition && !following) {
            chase(playerPos, wall, stage);
        } else if (isTransition && !following) {
            computeTargets(playerPos, wall, stage);
            smoothFollow(playerPos, wall, stage);
        } else if (isTransition && following) {
            smoothFollow(playerPos, wall, stage);
        } else if (!isTransition && following) {
            smoothFollow(playerPos, wall, stage);
            reset();
        }

        following = isTransition;
    }

    public final void computeTargets(Vector3D playerPos, BlockWall wall, Stage stage) {
        // Computed only when a transition starts, so these goals hold for its whole length; the
        // view aims at the middle of the board's width.
        cameraPos.x = (stage.getWidth() + 5) << 9;
        cameraPos.y = playerPos.y + offsetY;
        cameraPos.z = (stage.getRows() + 7) << 9;

        delta.x = playerPos.x - position.x;
        delta.y = playerPos.y - position.y;
        delta.z = playerPos.z - position.z;

        lookDelta.x = ((stage.getWidth() << 9) / 2) - cameraPos.x;
        lookDelta.y = -512 - (playerPos.y + offsetY);
        lookDelta.z = (stage.getRows() << 9) - cameraPos.z;
    }

    public final void reset() {
        needsReset = true;
    }

    private void smoothFollow(Vector3D playerPos, BlockWall wall, Stage stage) {
        position.x += smoothStep(position.x, cameraPos.x, 8);
        position.y += smoothStep(position.y, cameraPos.y, 8);
        position.z += smoothStep(position.z, cameraPos.z, 8);

        target.x += smoothStep(target.x, lookDelta.x, 8);
        target.y += smoothStep(target.y, lookDelta.y, 8);
        target.z += smoothStep(target.z, lookDelta.z, 8);

        transform.lookAt(position, target, up);
    }

    private void chase(Vector3D playerPos, BlockWall wall, Stage stage) {
        int wallDepth = wall.depth;

        // x and y ease by a third, but z jumps to its goal each call, and the eye looks straight
        // at the player.
        if (needsReset) {
            position.x = playerPos.x;
            position.y = playerPos.y + offsetY;
            position.z = playerPos.z + offsetZ;
            needsReset = false;
        }

        Vector3D goal = new Vector3D();
        computeOffset(goal, playerPos, wallDepth);

        position.x += smoothStep(position.x, goal.x, 3);
        position.y += smoothStep(position.y, goal.y, 3);
        position.z = goal.z;

        this.target.x = playerPos.x - position.x;
        this.target.y = playerPos.y - position.y;
        this.target.z = playerPos.z - position.z;

        transform.lookAt(position, this.target, up);
    }

    public final Vector3D computeOffset(Vector3D result, Vector3D playerPos, int wallDepth) {
        // Each wall row past the second raises the eye 512 and moves it back 256; with depth 5,
        // rowDepth is 3 and adds 1536 and 768.
        int rowDepth = wallDepth - 2;
        if (rowDepth < 0) {
            rowDepth = 0;
        }

        // Doubles the player's distance from offsetX: offsetX 1000 and player x 1500 give 2000.
        result.x = offsetX + (playerPos.x - offsetX) * 2;
        result.y = playerPos.y + offsetY + rowDepth * 512;
        result.z = playerPos.z + offsetZ + rowDepth * 256;

        return result;
    }

    // Returns the step towards target: the whole remainder when it is smaller than divisor, else a fraction of it
    public final int smoothStep(int current, int target, int divisor) {
        if (target == current) {
            return 0;
        }

        int diff = target - current;
        if (diff < 0) {
            // Integer division truncates towards zero, so a gap of at least divisor moves at least
            // 1 and smaller gaps are taken whole, reaching target exactly: 100 in fifths steps 20,
            // 16, 12 and so on, and -7 steps -1.
            if (diff * -1 < divisor) {
                return diff;
            }
            return diff / divisor;
        } else if (diff < divisor) {
            return diff;
        }
        return diff / divisor;
    }

    /**
     * Rebuilds the transform from the current values without easing.
     */
    public final void apply() {
        transform.lookAt(position, target, up);
    }
}
