/*
 * Holds a board of cells, width columns by rows rows, one byte each in row-major order, and
 * renders it as vertex data appended to PrimitiveBuffers at 512 units per cell. Every field is
 * static, so all Stage instances share one board. tryPlace puts a 1 at the cursor, setOffMark
 * turns it into 2, floodMark turns each 4 and its empty neighbours into 3, and clearMarks empties
 * 2 and 3. tick runs a phase machine that removes the last row whenever score reaches limit, plus
 * a slide phase counting focusRow down, and render picks its drawing path by phase. init must run
 * before the board methods, as it allocates the arrays.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Stage {
    private static int width;
    private static int height;
    private static int rows;
    /**
     * Indexed row * width + col by getCell and setCell; 280 bytes is 7 columns by 40 rows, the
     * size the clear loops walk.
     */
    private static byte[] cells = null;
    /**
     * Set to 1 by setOffMark and by floodMark when it finds a 4, cleared by clearMarks.
     */
    private static byte flag = 0;
    private static byte phase = 0;
    /**
     * 24 animation frames of four points each, indexed by frame.
     */
    public static Vector3D[][] corners = null;
    /**
     * Wraps through 0..23 in tick, choosing which set of corners is drawn.
     */
    private static int frame = 0;
    private static int phaseTimer = 0;
    private static int endTimer = 0;
    private static int cursorX = -1;
    private static int cursorY = -1;

    private static int score = 0;
    private static int limit = 0;
    /**
     * Row sliding in phase 3, started at rows and counted down; it can go below 0.
     */
    private static int focusRow;
    private static int slideTimer;

    public final int getScore() {
        return score;
    }

    public static final int getLimit() {
        return limit;
    }
    /**
     * Scratch space for four x, y, z vertices, refilled completely before each append.
     */
    private static int[] vertexBuf = new int[12];

    /**
     * Indexed by the drop animation's dropIndex, 0..7.
     */
    private static AffineTrans[] rotations = new AffineTrans[8];

    public final void addScore(int delta) {
        score += delta;
    }

    /**
     * clearCells and buildCorners write into the arrays allocated here, so the order of these
     * steps matters.
     */
    public final void init(int w, int h, int r, int lim) {
        cells = new byte[280];
        corners = new Vector3D[24][4];
        width = w;
        height = h;
        rows = r;
        score = 0;
        limit = lim;
        frame = 0;
        phaseTimer = 0;
        endTimer = 0;
        cursorX = -1;
        cursorY = -1;
        flag = 0;
        phase = 0;
        slideTimer = 0;
        focusRow = 0;
        clearCells();
        buildCorners();
        buildRotations();
    }

    /**
     * Eight rotations about X, each one eighth of a turn (4096 units is a full turn in this angle
     * scale, so 512 per step), turning about the point y 256, z 256 by shifting it to the origin,
     * rotating and shifting back.
     */
    public final void buildRotations() {
        for (int i = 0; i < 8; i++) {
            AffineTrans preTrans = new AffineTrans();
            TransformUtil.identity(preTrans);
            preTrans.m03 = 0;
            preTrans.m13 = 256;
            preTrans.m23 = 256;

            AffineTrans rotTrans = new AffineTrans();
            TransformUtil.identity(rotTrans);
            rotTrans.rotationX(i * 4096 / 8);

            AffineTrans postTrans = new AffineTrans();
            TransformUtil.identity(postTrans);
            postTrans.m03 = 0;
            postTrans.m13 = -256;
            postTrans.m23 = -256;

            // The product is post · rot · pre, so a point gets pre's shift first and post's last.
            AffineTrans temp = new AffineTrans();
            temp.multiply(rotTrans, preTrans);
            rotations[i] = new AffineTrans();
            rotations[i].multiply(postTrans, temp);
        }
    }

    /**
     * Turns a four-point shape about Y in 24 steps of i * 4096 / 24 (170 at i 1, 2048 at i 12) and
     * moves each copy to the cell centre 256, 256; the two middle points coincide.
     */
    public final void buildCorners() {
        Vector3D[] unit = new Vector3D[4];
        unit[0] = new Vector3D();
        unit[1] = new Vector3D();
        unit[2] = new Vector3D();
        unit[3] = new Vector3D();

        unit[0].x = -100;
        unit[0].y = 642;
        unit[0].z = 0;

        unit[1].x = 0;
        unit[1].y = 542;
        unit[1].z = 0;

        unit[2].x = 0;
        unit[2].y = 542;
        unit[2].z = 0;

        unit[3].x = 100;
        unit[3].y = 642;
        unit[3].z = 0;

        for (int i = 0; i < 24; i++) {
            AffineTrans rot = new AffineTrans();
            rot.rotationY(i * 4096 / 24);
            for (int j = 0; j < unit.length; j++) {
                corners[i][j] = rot.transPoint(unit[j]);
                corners[i][j].x += 256;
                corners[i][j].z += 256;
            }
        }
    }

    /**
     * Only one placed cell may be pending; a second placement fails until setOffMark clears the
     * cursor. The cell must also be empty.
     */
    public final boolean tryPlace(int col, int row) {
        if (cursorX != -1 || getCell(col, row) != 0) {
            return false;
        }

        cursorX = col;
        cursorY = row;
        // The cell becomes nonzero at once, so a later tryPlace on it fails even after the cursor
        // clears.
        setCell(cursorX, cursorY, (byte) 1);
        BaseCanvas.playSound(2, false);
        return true;
    }

    public final void setCell(int col, int row, byte type) {
        // Out-of-range cells are ignored here, though getCell has no such check.
        if (col < 0 || col >= width) return;
        if (row < 0 || row >= rows) return;
        cells[row * width + col] = type;
    }

    public final void clearCells() {
        // Walks all 280 bytes as 7 by 40, whatever width and rows are.
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 7; x++) {
                cells[y * 7 + x] = 0;
            }
        }
    }

    public final void clearMarks() {
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 7; x++) {
                byte c = cells[y * 7 + x];
                if (c == 2 || c == 3) {
                    cells[y * 7 + x] = 0;
                }
            }
        }
        flag = 0;
    }

    public final boolean setOffMark() {
        // With no pending cell this does nothing and returns false.
        if (cursorX != -1) {
            setCell(cursorX, cursorY, (byte) 2);
            cursorY = -1;
            cursorX = -1;
            flag = 1;
            BaseCanvas.playSound(0, false);
            return true;
        }
        return false;
    }

    public final void floodMark() {
        for (int ty = 0; ty < rows; ++ty) {
            for (int tx = 0; tx < width; ++tx) {
                // One pass, and neighbours become 3 rather than 4, so marks don't spread; a 4
                // whose eight in-range neighbours are empty yields a 3×3 block of 3.
                if (getCell(tx, ty) != 4) continue;
                setCell(tx, ty, (byte) 3);
                for (int dy = -1; dy <= 1; ++dy) {
                    if (ty + dy < 0 || ty + dy >= getRows()) continue;
                    for (int dx = -1; dx <= 1; ++dx) {
                        byte cell;
                        if (tx + dx < 0 || tx + dx >= getWidth() || (cell = getCell(tx + dx, ty + dy)) != 0) continue;
                        setCell(tx + dx, ty + dy, (byte) 3);
                    }
                }
                flag = 1;
            }
        }
    }

    public final boolean isOutside(Vector3D pos) {
        // Shifting by 9 maps world units to cells; being arithmetic, it sends any negative
        // coordinate to a negative index, for example -1 >> 9 is -1, so such points count as
        // outside.
        if (pos.x >> 9 < 0 || pos.x >> 9 >= getWidth()) {
            return true;
        }
        if (pos.z >> 9 < 0 || pos.z >> 9 >= getRows()) {
            return true;
        }
        return false;
    }

    public final boolean hasCursor() {
        return (cursorX >= 0);
    }

    public final byte getFlag() {
        return flag;
    }

    /**
     * No bounds check: callers keep col below width and row inside the array.
     */
    public final byte getCell(int col, int row) {
        return cells[row * width + col];
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getRows() {
        return rows;
    }

    public final void addRow() {
        rows++;
    }

    public final void tick() {
        // Phase 1 lasts 17 ticks, then subtracts limit, empties the last row, drops the cursor if
        // it was there and shrinks rows; phase 2 lasts 17 ticks before returning to 0. With score
        // 3 and limit 1 one row goes, then another once phase 0 sees 2 >= 1.
        if (phase == 0) {
            if (score >= limit) {
                phase = 1;
                phaseTimer = 0;
            }
        } else if (phase == 1) {
            phaseTimer++;
            if (phaseTimer > 16) {
                score -= limit;
                for (int col = 0; col < getWidth(); col++) {
                    setCell(col, rows - 1, (byte) 0);
                }
                if (cursorY == rows - 1) {
                    cursorY = -1;
                    cursorX = -1;
                }
                rows--;
                phaseTimer = 0;
                phase = 2;
                BaseCanvas.playSound(18, false);
            }
        } else if (phase == 2) {
            endTimer++;
            if (endTimer > 16) {
                endTimer = 0;
                phase = 0;
            }
        } else if (phase == 3) {
            slideTimer++;
            if (slideTimer > 6) {
                // tick never leaves phase 3; focusRow drops one every 7 ticks with no lower bound,
                // and the sound plays only while it is within 0..rows-2.
                if (focusRow >= 0 && focusRow < rows - 1) {
                    BaseCanvas.playSound(13, false);
                }
                slideTimer = 0;
                focusRow--;
            }
        }
        frame++;
        frame %= 24;
    }

    public final void startRotate() {
        phase = 3;
        slideTimer = 0;
        // Starts one past the last row, so the first decrement lands on rows - 1.
        focusRow = rows;
    }

    public final void reset() {
        phase = 0;
        slideTimer = 0;
        // focusRow takes the old rows before rows is set to 5.
        focusRow = rows;
        rows = 5;
        score = 5;
        limit = 1;
    }

    public final void renderCells(PrimitiveBuffer tris, PrimitiveBuffer quads, Vector3D cameraPos) {
        for (int y = 0; y < rows; y++) {
            int wz = y << 9;
            // Only rows whose near edge z is at most the camera's z are drawn.
            if (wz <= cameraPos.z) {
                for (int x = 0; x < width; x++) {
                    int wx = x << 9;
                    byte cell = getCell(x, y);
                    int[] uvs = IqGameScreen.floorUvs[cell];

                    // The UV lookup runs before this test, so floorUvs must have an entry
                    // for every cell value, including 0.
                    if (cell == 0) continue;

                    // Shapes come from the current animation frame, moved by the cell's x and z; y
                    // is not offset.
                    vertexBuf[0] = corners[frame][0].x + wx;
                    vertexBuf[1] = corners[frame][0].y;
                    vertexBuf[2] = corners[frame][0].z + wz;
                    vertexBuf[3] = corners[frame][1].x + wx;
                    vertexBuf[4] = corners[frame][1].y;
                    vertexBuf[5] = corners[frame][1].z + wz;
                    vertexBuf[6] = corners[frame][2].x + wx;
                    vertexBuf[7] = corners[frame][2].y;
                    vertexBuf[8] = corners[frame][2].z + wz;
                    vertexBuf[9] = corners[frame][3].x + wx;
                    vertexBuf[10] = corners[frame][3].y;
                    vertexBuf[11] = corners[frame][3].z + wz;

                    tris.append(vertexBuf, null, uvs, 0);
                }
            }
        }
    }

    public final void render(PrimitiveBuffer tris, PrimitiveBuffer quads, Vector3D cameraPos) {
        if (phase != 3) {
            renderNormal(tris, quads, cameraPos);
        } else {
            renderRotating(tris, quads, cameraPos);
        }
    }

    /**
     * One flat 512 square per cell at y 0, textured by the cell value, empty cells included.
     */
    private void renderFloor(PrimitiveBuffer tris, int y, int wz) {
        for (int x = 0; x < width; x++) {
            int wx = x << 9;
            vertexBuf[0] = 0 + wx;
            vertexBuf[1] = 0;
            vertexBuf[2] = 0 + wz;
            vertexBuf[3] = 0 + wx;
            vertexBuf[4] = 0;
            vertexBuf[5] = 512 + wz;
            vertexBuf[6] = 512 + wx;
            vertexBuf[7] = 0;
            vertexBuf[8] = 512 + wz;
            vertexBuf[9] = 512 + wx;
            vertexBuf[10] = 0;
            vertexBuf[11] = 0 + wz;
            byte cell = getCell(x, y);
            int[] uvs = IqGameScreen.floorUvs[cell];
            tris.append(vertexBuf, null, uvs, 0);
        }
    }

    /**
     * A stack of height squares in the plane x = wx, each 512 further into negative y.
     */
    private void renderWall(PrimitiveBuffer tris, int wx, int wz) {
        for (int y = 0; y < height; y++) {
            vertexBuf[0] = 0 + wx;
            vertexBuf[1] = 0 - (y << 9);
            vertexBuf[2] = 0 + wz;
            vertexBuf[3] = 0 + wx;
            vertexBuf[4] = 0 - (y << 9);
            vertexBuf[5] = 512 + wz;
            vertexBuf[6] = 0 + wx;
            vertexBuf[7] = -512 - (y << 9);
            vertexBuf[8] = 512 + wz;
            vertexBuf[9] = 0 + wx;
            vertexBuf[10] = -512 - (y << 9);
            vertexBuf[11] = 0 + wz;
            tris.append(vertexBuf, null, IqGameScreen.floorUvs[0], 0);
        }
    }

    /**
     * A width by height grid of squares in the plane z = wz, appended to whichever buffer is
     * passed.
     */
    private void renderGrid(PrimitiveBuffer lines, int wz) {
        for (int y = 0; y < height; y++) {
            int wy = y << 9;
            for (int x = 0; x < width; x++) {
                int wx = x << 9;
                vertexBuf[0] = 0 + wx;
                vertexBuf[1] = 0 - wy;
                vertexBuf[2] = 0 + wz;
                vertexBuf[3] = 0 + wx;
                vertexBuf[4] = -512 - wy;
                vertexBuf[5] = 0 + wz;
                vertexBuf[6] = 512 + wx;
                vertexBuf[7] = -512 - wy;
                vertexBuf[8] = 0 + wz;
                vertexBuf[9] = 512 + wx;
                vertexBuf[10] = 0 - wy;
                vertexBuf[11] = 0 + wz;
                lines.append(vertexBuf, null, IqGameScreen.floorUvs[0], 0);
            }
        }
    }

    public final void onTurn(int row, Actor actor) {
        if (phase != 3) {
            return;
        }

        // Moves the actor 85 in z per call while its row is sliding, the same step per slideTimer
        // tick that renderRotating adds to that row.
        if (row == focusRow) {
            Vector3D pos = new Vector3D();
            actor.getPosition(pos);
            actor.setPosition(pos.x, pos.y, pos.z + 85);
        }
    }

    public final int getFocusRow() {
        return focusRow;
    }

    private void renderRotating(PrimitiveBuffer tris, PrimitiveBuffer quads, Vector3D cameraPos) {
        int y = 0;
        int edgeW = width << 9;
        for (y = 0; y < rows; y++) {
            int wz = y << 9;
            // Rows past focusRow sit a whole cell further; the focus row sits part way, up to 6 *
            // 85 = 510 before slideTimer resets and focusRow moves on.
            if (y > focusRow) {
                wz += 512;
            } else if (y == focusRow) {
                wz += slideTimer * 85;
            }

            if (wz <= cameraPos.z) {
                renderFloor(tris, y, wz);
                renderWall(tris, edgeW, wz);
                // The wall is always on the right edge here; grid squares close the last row, the
                // focus row and the row before it.
                if (y == rows - 1 || y == focusRow || y == focusRow - 1) {
                    renderGrid(tris, wz + 512);
                }
            }
        }
    }

    private void renderNormal(PrimitiveBuffer tris, PrimitiveBuffer quads, Vector3D cameraPos) {
        int wallX = -1;
        // The side wall is the edge the camera is beyond: x = width << 9 past the right, 0 past
        // the left, none in between.
        if (cameraPos.x > width << 9) {
            wallX = width << 9;
        } else if (cameraPos.x < 0) {
            wallX = 0;
        }

        for (int y = 0; y < rows; y++) {
            int wz = y << 9;
            if (wz <= cameraPos.z) {
                renderFloor(tris, y, wz);
                if (wallX != -1) {
                    renderWall(tris, wallX, wz);
                }
            }
        }

        // Closes the far end with a grid when the camera is beyond the last row.
        if (rows > 0 && cameraPos.z > rows << 9) {
            renderGrid(tris, rows << 9);
        }

        if (phase == 1) {
            int tick;
            int rise;
            int wz = (rows - 1) << 9;
            rise = tick = phaseTimer;
            // rise climbs 0..8 then falls back: tick 12 gives rise 4 and lift 768, tick 8 the peak
            // of 1536.
            if (tick > 8) {
                rise = 16 - tick;
            }
            int lift = 1536 * rise / 8;
            vertexBuf[0] = 0;
            vertexBuf[1] = lift;
            vertexBuf[2] = wz;
            vertexBuf[3] = 0;
            vertexBuf[4] = 0;
            vertexBuf[5] = wz;
            vertexBuf[6] = width << 9;
            vertexBuf[7] = 0;
            vertexBuf[8] = wz;
            vertexBuf[9] = width << 9;
            vertexBuf[10] = lift;
            vertexBuf[11] = wz;
            quads.append(vertexBuf, null, IqGameScreen.markUvs, 0);
        }

        if (phase == 2) {
            Vector3D[] rotated = new Vector3D[IqGameScreen.cubeCorners.length];
            int wz = (rows << 9) + 256;

            // Six faces of four indices into cubeCorners, so it needs at least eight corners.
            int[] faces = {3, 2, 6, 7, 0, 3, 7, 4, 4, 5, 6, 7, 0, 1, 5, 4, 1, 2, 6, 5, 0, 1, 2, 3};

            for (int x = width - 1; x >= 0; x--) {
                int wx = (x << 9) + 256;
                // Columns start one tick apart from the right: with width 7 and endTimer 5, column
                // 6 has dropIndex 4, so height -656 and rotation 4. The rotation index is set to 0
                // from 8 on only after the height is taken, so height keeps growing.
                int dropIndex = endTimer - (width - x);
                if (dropIndex < 0) {
                    dropIndex = 0;
                }
                int dropHeight = -256 - dropIndex * 100;
                if (dropIndex >= 8) {
                    dropIndex = 0;
                }

                for (int i2 = 0; i2 < IqGameScreen.cubeCorners.length; i2++) {
                    rotated[i2] = rotations[dropIndex].transPoint(IqGameScreen.cubeCorners[i2]);
                }

                for (int i2 = 0; i2 < 6; i2++) {
                    int off = i2 * 4;
                    vertexBuf[0] = rotated[faces[off + 0]].x + wx;
                    vertexBuf[1] = rotated[faces[off + 0]].y + dropHeight;
                    vertexBuf[2] = rotated[faces[off + 0]].z + wz;
                    vertexBuf[3] = rotated[faces[off + 1]].x + wx;
                    vertexBuf[4] = rotated[faces[off + 1]].y + dropHeight;
                    vertexBuf[5] = rotated[faces[off + 1]].z + wz;
                    vertexBuf[6] = rotated[faces[off + 2]].x + wx;
                    vertexBuf[7] = rotated[faces[off + 2]].y + dropHeight;
                    vertexBuf[8] = rotated[faces[off + 2]].z + wz;
                    vertexBuf[9] = rotated[faces[off + 3]].x + wx;
                    vertexBuf[10] = rotated[faces[off + 3]].y + dropHeight;
                    vertexBuf[11] = rotated[faces[off + 3]].z + wz;
                    tris.append(vertexBuf, null, IqGameScreen.floorUvs[0], 0);
                }
            }
        }
    }
}
