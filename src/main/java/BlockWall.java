/*
 * Models a block of cells that rolls across a stage one row at a time, and draws it. load unpacks
 * the cell types and builds the per-frame rotation. In mode 0, update drives a phase cycle: fall
 * rolls the wall one cell forward, clearRows drops rows hanging past the stage's last row,
 * checkMatches scores cells lying over stage cells of type 2 or 3, and fadeMarks empties matched
 * cells before clearRows runs again. Mode 1 instead advances stepCount so renderFlat can raise
 * rows one after another. cellAt and isBlocked let callers test a world point against the wall.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class BlockWall {
	/**
	 * 0 runs the rolling phase cycle and draws cells; 1 only counts steps and draws rising flat
	 * blocks. setMode resets the counters but keeps phase, cells and rowOffset.
	 */
	private byte mode = 0;

	/**
	 * One frame's share of the roll, built by buildTransforms; fall left-multiplies it into
	 * transform.
	 */
	private AffineTrans stepTransform;
	/**
	 * Accumulated roll of the current move; when a move completes its translation is zeroed but
	 * its rotation part is kept.
	 */
	private AffineTrans transform;
	private AffineTrans baseTransform;
	private int columns = 4;
	public int depth = 4;
	/**
	 * Cube corners under transform, refilled by each renderCells call; corners holds untransformed
	 * copies used for matched cells.
	 */
	private Vector3D[] transformedCorners = null;
	private Vector3D[] corners = null;
	/**
	 * One byte per cell, row-major with columns per row: 0 empty, 1 to 3 decoded types, 4 matched
	 * and waiting for fadeMarks to empty it.
	 */
	private byte[] cells = null;
	
	/**
	 * 0 rolling, 1 checking matches, 2 fading marks, 3 clearing overhanging rows; see update for
	 * the order.
	 */
	public byte phase = 0;
	public boolean perfect = true;
	public boolean bonusArmed = false;
	/**
	 * Advanced only by countStep in mode 1; getRowProgress staggers rows four steps apart.
	 */
	private int stepCount = 0;
	/**
	 * Frames of the current roll, 0 to framesPerCell; it stays at framesPerCell through phases 3,
	 * 1 and 2 until checkMatches finds nothing.
	 */
	private int progress = 0;
	private int fadeCounter = 0;
	private int animCounter = 0;
	
	/**
	 * Wall rows lying past the stage's last row after a roll, set by fall and consumed by
	 * clearRows.
	 */
	private int pendingRows = 0;
	/**
	 * Stage row under wall row 0; each completed roll adds one.
	 */
	private int rowOffset = 0;
	private int framesPerCell = 16;
	/**
	 * Stays 0 until the first match, is then set to 1, and grows on each later completed roll
	 * while solid cells remain.
	 */
	public int turns = 0;
	public int par = 0;
	public int moveRule;

	public final void setMode(byte newMode) {
		this.mode = newMode;
		this.stepCount = 0;
		this.progress = 0;
		this.fadeCounter = 0;
		this.animCounter = 0;
		this.pendingRows = 0;
	}

	/**
	 * Height in 0..512 of a row's rising block: row r starts after 4*r steps and takes 16 more to
	 * finish. E.g. stepCount 10 and row 1 give diff 6 and 512*6/16 = 192, while a diff of 0 or
	 * less gives -1.
	 */
	public final int getRowProgress(int row) {
		// Rows at or past depth report -1, which renderFlat treats as not drawn.
		if(row >= this.depth) {
			return -1;
		}
		int result = -1;
		int diff;
		if((diff = this.stepCount - row * 4) > 0) {
			if(diff > 16) {
				result = 512;
			} else {
				result = 512 * diff / 16;
			}
		}
		return result;
	}

	/**
	 * True once the last row has fully risen, i.e. stepCount - 4*(depth-1) reaches 16.
	 */
	public final boolean isFull() {
		if(this.getRowProgress(this.depth - 1) >= 512) {
			return true;
		}
		return false;
	}

	public final boolean isBlocked(int x, int y) {
		byte cell;
		// Nothing blocks before three quarters of a roll, e.g. 12 of 16 frames; empty and matched
		// (4) cells never block.
		if(this.progress < this.framesPerCell * 3 / 4) {
			return false;
		}
		if((cell = this.cellAt(x, y)) != 0 && cell != 4) {
			return true;
		}
		return false;
	}

	public final boolean isEmpty() {
		// Only rows below the current depth are checked, so rows removed by clearRows do not
		// count.
		for(int row = 0; row < this.depth; ++row) {
			for(int col = 0; col < this.columns; ++col) {
				if(this.cells[this.columns * row + col] != 0) {
					return false;
				}
			}
		}
		return true;
	}

	public final byte cellAt(int x, int y) {
		int rolled = 0;
		try {
			// x and y are world units of 512 per cell, and the stage row becomes a wall row by
			// subtracting rowOffset. With framesPerCell 16 and progress 8, rolled is 256, so y
			// 1100 (row 2, offset 76) counts as row 1.
			int cellOffset = y % 512;
			int col = x >> 9;			
			int cellRow = y >> 9;
			rolled = 512 * this.progress / this.framesPerCell;
			// while rolling, the wall still occupies the previous row
			if(this.phase == 0 && rolled > cellOffset) {
				--cellRow;
			}
			if(cellRow < this.rowOffset || cellRow >= this.rowOffset + this.depth) {
				return 0;
			}
			return this.cells[this.columns * (cellRow - this.rowOffset) + col];
		} catch(Exception ex) {
			return 0;
		}
	}

	/**
	 * The variant argument is not used; columns and depth set the column count and row count of
	 * cells.
	 */
	public final void load(int variant, int columns, int depth, int framesPerCell, byte[] data) {
		this.transformedCorners = new Vector3D[8];
		this.corners = new Vector3D[8];
		this.framesPerCell = framesPerCell;
		// buildTransforms divides 1024 by framesPerCell, so framesPerCell must be non-zero.
		this.buildTransforms(this.framesPerCell);
		this.allocCorners();
		// Cells are decoded before columns and depth are stored, so decodeCells checks the new sizes.
		this.decodeCells(columns, depth, data);
		this.transform = new AffineTrans();
		TransformUtil.identity(this.transform);
		this.stepCount = 0;
		this.progress = 0;
		this.fadeCounter = 0;
		this.animCounter = 0;
		this.columns = columns;
		this.depth = depth;
		this.rowOffset = 0;
		this.pendingRows = 0;
		this.turns = 0;
		this.baseTransform = new AffineTrans();
		TransformUtil.identity(this.baseTransform);
		this.perfect = true;
		this.bonusArmed = false;
	}

	// data[0] is the par, followed by the cells packed two bits each
	private void decodeCells(int columns, int depth, byte[] data) {
		// par is stored before the length check, so it changes even when the cell data is
		// rejected.
		this.par = data[0];
		int count = columns * depth;
		// Byte count rounds columns*depth*2 bits up to whole bytes, plus one par byte; e.g. 4x4
		// cells is 32 bits, 4 bytes, so data must be 5 long, otherwise cells stays unchanged.
		if((count * 2 + 7 & ~7) / 8 + 1 != data.length) {
			return;
		}
		this.cells = new byte[count];
		final byte[] parts = new byte[4];
		int index = 0;
		for(int pos = 1; pos < data.length; ++pos) {
			byte packed = data[pos];
			// Cells come from the high bits down: a byte 0b01001011 yields codes 1, 0, 2, 3.
			parts[0] = (byte)(packed >> 6 & 0x3);
			parts[1] = (byte)(packed >> 4 & 0x3);
			parts[2] = (byte)(packed >> 2 & 0x3);
			parts[3] = (byte)(packed >> 0 & 0x3);
			for(int i = 0; i < 4; ++i) {
				// Codes map 0 to 2, 1 to 1, and 2 and 3 both to 3, so a decoded cell is never
				// empty.
				switch(parts[i]) {
					case 0: {
						parts[i] = 2;
						break;
					}
					case 1: {
						parts[i] = 1;
						break;
					}
					case 2: {
						parts[i] = 3;
					}
				}
				this.cells[index++] = parts[i];

				// Stops at columns*depth cells, ignoring padding bits in the last byte.
				if(index >= this.cells.length) {
					return;
				}
			}
		}
	}

	// one animation frame: a quarter turn split into steps, rotated about a cell edge
	private void buildTransforms(int steps) {
		// Composes fromPivot * rotateStep * toPivot, so a point is shifted by (0, 256, -256),
		// rotated and shifted back; the axis is the X-parallel line at y = -256, z = 256. With
		// 4096 angle units per turn in MascotCapsule, 16 steps give 64 per frame.
		final AffineTrans transformToPivot;
		TransformUtil.identity(transformToPivot = new AffineTrans());
		transformToPivot.m03 = 0;
		transformToPivot.m13 = 256;
		transformToPivot.m23 = -256;
		final AffineTrans rotateStep;
		TransformUtil.identity(rotateStep = new AffineTrans());
		rotateStep.rotationX(1024 / steps);
		final AffineTrans transformFromPivot;
		TransformUtil.identity(transformFromPivot = new AffineTrans());
		transformFromPivot.m03 = 0;
		transformFromPivot.m13 = -256;
		transformFromPivot.m23 = 256;
		final AffineTrans postRotate;
		(postRotate = new AffineTrans()).multiply(rotateStep, transformToPivot);
		this.stepTransform = new AffineTrans();
		this.stepTransform.multiply(transformFromPivot, postRotate);
	}

	private void allocCorners() {
		// corners needs its own Vector3D objects because renderCells writes into them each frame,
		// whereas transformedCorners takes the transPoint results.
		for(byte b = 0; b < 8; ++b) {
			this.corners[b] = new Vector3D();
		}
	}

	public final void update(Stage stage, ScoreCounter score, boolean fast) {
		// Each call runs one frame of the current phase. Exceptions from a phase handler are
		// dropped, and phase moves on only if the handler had already set it.
		if(this.mode == 0) {
			if(this.phase == 0) {
				try {
					this.fall(stage, fast);
					return;
				} catch(Exception ex) {}
			} else if(this.phase == 1) {
				try {
					this.checkMatches(stage, score, fast);
					return;
				} catch(Exception ex2) {}
			} else if(this.phase == 3) {
				try {
					this.clearRows(stage, fast);
					return;
				} catch(Exception ex3) {}
			} else if(this.phase == 2) {
				try {
					this.fadeMarks(stage, fast);
					return;
				} catch(Exception ex4) {}
			}
		} else if(this.mode == 1) {
			this.countStep(stage);
		}
	}

	public final void countStep(Stage stage) {
		++this.stepCount;
		// Depth is clamped so the wall never extends past the stage's rows.
		if(this.depth > stage.getRows()) {
			this.depth = stage.getRows();
		}
	}

	public final void fall(Stage stage, boolean fast) {
		if(this.depth <= 0) {
			return;
		}
		if(!fast) {
			this.transform.multiply(this.stepTransform, this.transform);
			++this.progress;
		} else {
			// Fast mode applies up to four steps a frame but never passes framesPerCell.
			for(byte step = 0; step < 4 && this.progress < this.framesPerCell; ++step) {
				this.transform.multiply(this.stepTransform, this.transform);
				++this.progress;
			}
		}
		if(this.progress >= this.framesPerCell) {
			++this.rowOffset;
			// Counts further rolls only after checkMatches has started turns at 1, and only while
			// a type 1 or 3 cell remains.
			if(this.hasSolidCell() && this.turns > 0) {
				++this.turns;
			}
			if(this.hasCellInRange(stage)) {
				BaseCanvas.playSound(17, false);
			}
			// rowOffset now carries the move, so only the translation is cleared; the rotation
			// part is kept.
			this.transform.m03 = 0;
			this.transform.m13 = 0;
			this.transform.m23 = 0;
			if(stage.getRows() < this.rowOffset + this.depth) {
				// Rows hanging past the stage: e.g. 10 stage rows, rowOffset 8 and depth 4 give 2,
				// and the last 2 wall rows are searched for a non-empty cell to choose the sound.
				this.pendingRows = this.rowOffset + this.depth - stage.getRows();
				int found = 0;
				for(int pending = 0; pending < this.pendingRows; ++pending) {
					if(this.depth - pending <= 0) {
						break;
					}
					for(int col = 0; col < this.columns; ++col) {
						if(this.cells[this.columns * (this.depth - pending - 1) + col] != 0) {
							found = 1;
							break;
						}
					}
				}
				if(found == 1) {
					BaseCanvas.playSound(8, false);
				}
			} else {
				this.pendingRows = 0;
			}
			// clearRows runs next even with no overhanging rows, then hands on to checkMatches.
			this.phase = 3;
		}
	}

	private boolean hasCellInRange(Stage stage) {
		// True if a non-empty cell lies in a wall row still over the stage; the scan stops at the
		// first row past the stage's last row.
		int rows = stage.getRows();
		for(int row = 0; row < this.depth; ++row) {
			if(this.rowOffset + row >= rows) {
				return false;
			}
			for(int col = 0; col < this.columns; ++col) {
				if(this.cells[this.columns * row + col] != 0) {
					return true;
				}
			}
		}
		return false;
	}

	public final boolean hasSolidCell() {
		for(byte row = 0; row < this.depth; ++row) {
			for(byte col = 0; col < this.columns; ++col) {
				byte cell;
				// Types 1 and 3 count as solid; type 2 and matched cells do not.
				if((cell = this.cells[this.columns * row + col]) == 1 || cell == 3) {
					return true;
				}
			}
		}
		return false;
	}

	public final void checkMatches(Stage stage, ScoreCounter scoreCounter, boolean fast) {
		int hits = 0;
    	// Matching only happens while the stage flag is 1. hits is resolveHits' count of matched
    	// cells, including type 2, so a roll that only touched type 2 cells still goes through
    	// fadeMarks.
    	if(stage.getFlag() == 1) 
			hits = this.resolveHits(stage, scoreCounter);
		if(hits > 0) {
			if(this.turns == 0) {
				this.turns = 1;
			}
			this.phase = 2;
		} else {
			// With nothing matched, progress restarts and the next roll begins.
			this.progress = 0;
			this.phase = 0;
		}
	}
		
	public final void clearRows(Stage stage, boolean fast) {
		byte row = 0;
    	if(!fast) {
      		++this.fadeCounter;
    	} else { 
        	// Fast forward skips the fade delay so rows drop at once.
        	this.fadeCounter = 13;
        }
    	// The fade lasts 13 frames, during which renderCells lowers the overhanging rows by 256
    	// per count.
    	if(this.fadeCounter > 12) {
      		this.fadeCounter = 0;
	  		if(this.pendingRows > 0) {
	  			int lostCubes = 0;
				// Each pass removes the current last row, so pendingRows rows come off the end and
				// depth shrinks by that many.
				for(row = 0; row < this.pendingRows; ++row) {
			  		if(this.depth <= 0) {
						break;
			  		}
			  		for(byte col = 0; col < this.columns; ++col) {
						byte cell;
						if((cell = this.cells[this.columns * (this.depth - 1) + col]) == 1 || cell == 3) {
				  			++lostCubes;
						} else if(cell == 2 && this.bonusArmed) {
				  			++lostCubes;
						}
						this.cells[this.columns * (this.depth - 1) + col] = 0;
			  		}
			  		--this.depth;
				}
	        	// addScore is called even when no cubes were lost.
	        	stage.addScore(lostCubes);
				if(lostCubes > 0) {
	  				this.perfect = false;
				}
				this.pendingRows = 0;
	  		}
			this.phase = 1;
		}
	}

	public final void fadeMarks(Stage stage, boolean fast) {
		byte row = 0;
		++this.animCounter;
		// On the 17th call, matched cells (4) become empty and phase returns to 3, so clearRows
		// and then checkMatches run again; until then renderCells uses animCounter to animate the
		// matched cells.
		if(this.animCounter > 16) {
			this.animCounter = 0;
			for(row = 0; row < this.depth; ++row) {
				int col = 0;
		  		for(col = 0; col < this.columns; ++col) {
				if(this.cells[this.columns * row + col] == 4) {
				 	 this.cells[this.columns * row + col] = 0;
		        }
		  	}
		}
		this.phase = 3;
	  }
	}

	private int resolveHits(Stage stage, ScoreCounter scoreCounter) {
		// Wall row r lies over stage row rowOffset + r; only stage cells of type 2 or 3 take part.
		int stageRow = this.rowOffset;
		boolean special = false;
		int hits = 0;
		int marked = 0;
		for(int row = 0; row < this.depth; ++row) {
			int col = 0;
			for(col = 0; col < this.columns; ++col) {
				byte stageCell;
				if((stageCell = stage.getCell(col, stageRow + row)) != 2 && stageCell != 3) {
					continue;
				}
				if(stageCell == 3) {
					special = true;
				}
				byte cellType = this.cells[this.columns * row + col];
				boolean mark = false;
				// Types 1 and 3 are hits, and type 3 also writes 4 into the stage; type 2 adds
				// Stage.getLimit() to the stage score and clears perfect but is not a hit. Every
				// matched cell becomes 4.
				switch(cellType) {
					case 1: {
							++hits;
							mark = true;
							break;
					}
					case 2: {
							stage.addScore(Stage.getLimit());
							mark = true;
							this.perfect = false;
							break;
					}
					case 3: {
							stage.setCell(col, stageRow + row, (byte)4);
							++hits;
							mark = true;
							break;
					}
				}
				if(mark) {
				  ++marked;
				  this.cells[this.columns * row + col] = 4;
				}
			}
		}
		if(hits > 0) {
					int points = 0;
					// Points per hit double if any stage cell of type 3 took part: 3 hits give
					// 300, or 600.
					if(!special) {
							points = hits * 100;
							BaseCanvas.playSound(4, false);
					} else {
							points = hits * 200;
							BaseCanvas.playSound(7, false);
					}
					scoreCounter.addScore(hits, points);
		}
		// clearMarks runs whether or not anything matched.
		stage.clearMarks();
		return marked;
	}

	public final void render(PrimitiveBuffer primitiveBuffer, PrimitiveBuffer altBuffer, Vector3D eyePosition) {
		// Modes other than 0 and 1 draw nothing.
		switch(this.mode) {
			case 0: {
				this.renderCells(primitiveBuffer, altBuffer, eyePosition);
				break;
			}
			case 1: {
				this.renderFlat(primitiveBuffer, altBuffer, eyePosition);
				break;
			}
		}
	}

	private void renderFlat(PrimitiveBuffer primitiveBuffer, PrimitiveBuffer altBuffer, Vector3D eyePosition) {
		// Draws each row as blocks from y 0 up to its getRowProgress height, using only the x and
		// z of cubeCorners and blockUvs[1] for every column whatever the cell holds. faces holds
		// four corner indexes each for the top, one vertical face and the two outer sides.
		final int[] faces = new int[] { 0, 3, 7, 4, 4, 5, 6, 7, 0, 1, 5, 4, 3, 2, 6, 7 };
		final int[] quad = new int[12];
		final Vector3D[] cubeCorners = IqGameScreen.cubeCorners;
		for(int row = 0; row < this.depth; ++row) {
			// Cell centres sit at 512*index + 256 in x and z.
			int z = (row << 9) + 256;
			int height;
			// Rows that have not started rising are skipped.
			if((height = this.getRowProgress(row)) <= 0) {
				continue;
			}
			for(int col = 0; col < this.columns; ++col) {
				final int[] shape = IqGameScreen.blockUvs[1];
				int x = (col << 9) + 256;
				// top face
				quad[0] = cubeCorners[faces[0]].x + x;
				quad[1] = height;
				quad[2] = cubeCorners[faces[0]].z + z;
				quad[3] = cubeCorners[faces[1]].x + x;
				quad[4] = height;
				quad[5] = cubeCorners[faces[1]].z + z;
				quad[6] = cubeCorners[faces[2]].x + x;
				quad[7] = height;
				quad[8] = cubeCorners[faces[2]].z + z;
				quad[9] = cubeCorners[faces[3]].x + x;
				quad[10] = height;
				quad[11] = cubeCorners[faces[3]].z + z;
				primitiveBuffer.append(quad, null, shape, 0);
				quad[0] = cubeCorners[faces[4]].x + x;
				quad[1] = height;
				quad[2] = cubeCorners[faces[4]].z + z;
				quad[3] = cubeCorners[faces[5]].x + x;
				quad[4] = 0;
				quad[5] = cubeCorners[faces[5]].z + z;
				quad[6] = cubeCorners[faces[6]].x + x;
				quad[7] = 0;
				quad[8] = cubeCorners[faces[6]].z + z;
				quad[9] = cubeCorners[faces[7]].x + x;
				quad[10] = height;
				quad[11] = cubeCorners[faces[7]].z + z;
				primitiveBuffer.append(quad, null, shape, 0);
				// outer side faces only on the first and last column
				if(col == 0) {
					quad[0] = cubeCorners[faces[8]].x + x;
					quad[1] = height;
					quad[2] = cubeCorners[faces[8]].z + z;
					quad[3] = cubeCorners[faces[9]].x + x;
					quad[4] = 0;
					quad[5] = cubeCorners[faces[9]].z + z;
					quad[6] = cubeCorners[faces[10]].x + x;
					quad[7] = 0;
					quad[8] = cubeCorners[faces[10]].z + z;
					quad[9] = cubeCorners[faces[11]].x + x;
					quad[10] = height;
					quad[11] = cubeCorners[faces[11]].z + z;
					primitiveBuffer.append(quad, null, shape, 0);
				} else if(col == this.columns - 1) {
					quad[0] = cubeCorners[faces[12]].x + x;
					quad[1] = height;
					quad[2] = cubeCorners[faces[12]].z + z;
					quad[3] = cubeCorners[faces[13]].x + x;
					quad[4] = 0;
					quad[5] = cubeCorners[faces[13]].z + z;
					quad[6] = cubeCorners[faces[14]].x + x;
					quad[7] = 0;
					quad[8] = cubeCorners[faces[14]].z + z;
					quad[9] = cubeCorners[faces[15]].x + x;
					quad[10] = height;
					quad[11] = cubeCorners[faces[15]].z + z;
					primitiveBuffer.append(quad, null, shape, 0);
				}
			}
		}
	}

	private void renderCells(PrimitiveBuffer primitiveBuffer, PrimitiveBuffer altBuffer, Vector3D eyePosition) {
		// Draws each non-empty cell as three cube faces, one from each opposite pair, picked by
		// which side of the cube the eye is on. Rolling cells use the transformed corners and go
		// to primitiveBuffer; matched cells (4) use the unrotated corners, go to altBuffer and
		// skip face 1.
		if(this.depth <= 0) {
			return;
		}
		for(int corner = 0; corner < IqGameScreen.cubeCorners.length; ++corner) {
			this.transformedCorners[corner] = this.transform.transPoint(IqGameScreen.cubeCorners[corner]);
			this.corners[corner].x = IqGameScreen.cubeCorners[corner].x;
			this.corners[corner].y = IqGameScreen.cubeCorners[corner].y;
			this.corners[corner].z = IqGameScreen.cubeCorners[corner].z;
			// The y of these corners becomes (1536 - y) * fade / 8, where fade rises from 0 to 8
			// and falls back as animCounter goes to 16; animCounter 12 gives fade 4, half of 1536
			// - y. Copying from cubeCorners first keeps this from piling up across frames.
			if(corner == 0 || corner == 3 || corner == 4 || corner == 7) {
				int height = 1536 - this.corners[corner].y;
				int fade = this.animCounter;
				if(this.animCounter > 8) {
					fade = 16 - this.animCounter;
				}
				this.corners[corner].y = height * fade / 8;
			}
		}
		final int[] farFaces = new int[] { 3, 2, 6, 7, 0, 3, 7, 4, 4, 5, 6, 7 };
		final int[] nearFaces = new int[] { 0, 1, 5, 4, 1, 2, 6, 5, 0, 1, 2, 3 };
		final int[] quad = new int[12];
		final Vector3D[] axes = new Vector3D[3];
		final int[] flatPlanes = new int[3];
		final int[] rotatedPlanes = new int[3];
		final int[] eyeDots = new int[3];
        axes[0] = new Vector3D();
    	// axes are the columns of transform's rotation part, the cube's local X, Y and Z in world
    	// space.
    	axes[0].x = this.transform.m00;
    	axes[0].y = this.transform.m10;
    	axes[0].z = this.transform.m20;
    	axes[1] = new Vector3D();
    	axes[1].x = this.transform.m01;
    	axes[1].y = this.transform.m11;
    	axes[1].z = this.transform.m21;
    	axes[2] = new Vector3D();
    	axes[2].x = this.transform.m02;
    	axes[2].y = this.transform.m12;
    	axes[2].z = this.transform.m22;
    	// plane offsets along each axis, used to pick which side of the cube faces the eye
    	for(int axis = 0; axis < 3; ++axis) {
    		rotatedPlanes[axis] = this.transformedCorners[farFaces[axis * 3]].x * axes[axis].x + this.transformedCorners[farFaces[axis * 3]].y * axes[axis].y + this.transformedCorners[farFaces[axis * 3]].z * axes[axis].z;
        	flatPlanes[axis] = this.corners[farFaces[axis * 3]].x * axes[axis].x + this.corners[farFaces[axis * 3]].y * axes[axis].y + this.corners[farFaces[axis * 3]].z * axes[axis].z;
    	}
		final Vector3D toEye = new Vector3D();
		// y is declared outside the row loop, so each overhanging row is lowered by a further
		// 256*fadeCounter: with fadeCounter 4, two such rows sit at -768 and -1792.
		int y = 256;
		for(int row = 0; row < this.depth; ++row) {
			// z includes rowOffset, which places the wall in stage coordinates.
			int z = (this.rowOffset << 9) + (row << 9) + 256;
			if(this.pendingRows >= 0 && row >= this.depth - this.pendingRows) {
				y -= 256 * this.fadeCounter;
			}
			for(int col = 0; col < this.columns; ++col) {
				byte cell = this.cells[this.columns * row + col];
				if(cell == 0) {
					continue;
				}
				final int[] shape = IqGameScreen.blockUvs[cell];
				int x = (col << 9) + 256;
				toEye.x = eyePosition.x - x;
				toEye.y = eyePosition.y - y;
				toEye.z = eyePosition.z - z;
				PrimitiveBuffer targetBuffer;
				Vector3D[] cornerSet;
				int[] planes;
				if(cell != 4) {
					targetBuffer = primitiveBuffer;
					cornerSet = this.transformedCorners;
					planes = rotatedPlanes;
					// The eye offset projected on the cube's axes, compared with planes to choose
					// the far or near face of each pair.
					eyeDots[0] = toEye.x * this.transform.m00 + toEye.y * this.transform.m10 + toEye.z * this.transform.m20;
					eyeDots[1] = toEye.x * this.transform.m01 + toEye.y * this.transform.m11 + toEye.z * this.transform.m21;
					eyeDots[2] = toEye.x * this.transform.m02 + toEye.y * this.transform.m12 + toEye.z * this.transform.m22;
				} else {
					targetBuffer = altBuffer;
					cornerSet = this.corners;
					planes = flatPlanes;
					// For matched cells the eye offset is projected on the world axes scaled by
					// 4096, the fixed-point 1.0 of AffineTrans.
					eyeDots[0] = toEye.x * 4096 + toEye.y * 0 + toEye.z * 0;
					eyeDots[1] = toEye.x * 0 + toEye.y * 4096 + toEye.z * 0;
					eyeDots[2] = toEye.x * 0 + toEye.y * 0 + toEye.z * 4096;
				}
				for(int face = 0; face < 3; ++face) {
					if(cell == 4 && face == 1) {
						continue;
					}
					int start = face * 4;
					int[] faceSet;
					// An eye beyond the plane selects the far face set, otherwise the near one.
					if(eyeDots[face] > planes[face]) {
						faceSet = farFaces;
					} else {
						faceSet = nearFaces;
					}
					quad[0] = cornerSet[faceSet[start + 0]].x + x;
					quad[1] = cornerSet[faceSet[start + 0]].y + y;
					quad[2] = cornerSet[faceSet[start + 0]].z + z;
					quad[3] = cornerSet[faceSet[start + 1]].x + x;
					quad[4] = cornerSet[faceSet[start + 1]].y + y;
					quad[5] = cornerSet[faceSet[start + 1]].z + z;
					quad[6] = cornerSet[faceSet[start + 2]].x + x;
					quad[7] = cornerSet[faceSet[start + 2]].y + y;
					quad[8] = cornerSet[faceSet[start + 2]].z + z;
					quad[9] = cornerSet[faceSet[start + 3]].x + x;
					quad[10] = cornerSet[faceSet[start + 3]].y + y;
					quad[11] = cornerSet[faceSet[start + 3]].z + z;
					if(face == 1 && cell == 4) {
						targetBuffer.append(quad, null, IqGameScreen.blockUvs[0], 0);
					} else {
						targetBuffer.append(quad, null, shape, 0);
					}
				}
			}
	    }
	}
}
