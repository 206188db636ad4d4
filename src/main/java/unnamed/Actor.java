/*
 * Holds one map actor's position in pixels (tiles times 16), its link to the current map array,
 * and many movement and animation fields that a Mover controller and an Animation renderer read
 * and write. update runs the controller, unless updating is false, then advances the renderer;
 * draw hands the renderer a screen position. setMap must run before place or restoreTile, because
 * both use mapData and the controller's begin is run with the map in place.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {
	public boolean visible = true;
	public int pixelX;
	public int pixelY;
	public int mapWidth;
	public int mapHeight;
	public byte[] mapData;
	public Object[] args;
	public int kind;
	public String name;
	public byte speed;
	public boolean solid;
	private Mover controller;
	public RingBuffer script;
	public byte wanderRange;
	public boolean scriptOver;
	public boolean moving = true;
	public boolean stepBackPending;
	public short homeX;
	public short homeY;
	public short markedX;
	public short markedY;
	public short tileX;
	public short tileY;
	public short deltaX;
	public short deltaY;
	public boolean stepping;
	public boolean keepWalking;
	public byte returnDir;
	public short stepFrames;
	public short tileUnder;
	public byte stepsLeft;
	public byte dir;
	public boolean talkPending;
	public byte talkDir;
	public byte resumeDir;
	public boolean stopped;
	public boolean updating = true;
	public String pictureName;
	public byte facing;
	public byte frameDelay;
	public byte frame;
	public byte animTick;
	public byte frameStep = 1;
	/**
	 * Animation key, set to facing * 100 + state; facing 2 with state 1 gives 201.
	 */
	public IntBox anim = new IntBox();
	private Animation renderer;
	private byte state;

	public Actor(int kind, String name, int x, int y, byte direction, byte state, byte speed,
				byte frameDelay, Animation renderer, String pictureName, Mover movementType,
				RingBuffer script, byte wanderRange, Object[] args) {
		this.kind = kind;
		this.name = name;
		this.pixelX = x * 16;
		this.pixelY = y * 16;
		this.dir = direction;
		// Facing starts at 0, so a direction of 0 changes nothing here; the resetAnim inside
		// setRenderer below still computes the key.
		this.setFacing(direction);
		this.setState(state);
		this.setRenderer(renderer);
		// Renderers named "1*1*1" take the raw values; others go through the lookup tables.
		if(renderer.name.equals("1*1*1")) {
			this.speed = speed;
			this.frameDelay = frameDelay;
		} else {
			// speed and frameDelay are used as indexes into these tables, so they must lie within
			// the tables' bounds.
			this.speed = Resources.shiftTable[speed];
			this.frameDelay = Resources.indexTable[frameDelay];
		}

		this.pictureName = pictureName;
		this.setController(movementType);
		this.setScript(script);
		this.wanderRange = wanderRange;
		this.args = args;
		this.controller = movementType;
	}

	public final void setMap(int width, int height, byte[] data) {
		this.mapWidth = width;
		this.mapHeight = height;
		this.mapData = data;
		this.controller.begin(this);
	}

	public final void setController(Mover controller) {
		this.controller = controller;
		// Home is the tile holding the current pixel position; integer division turns pixelX 35
		// into tile 2.
		this.homeX = (short) (this.pixelX / 16);
		this.homeY = (short) (this.pixelY / 16);
		this.stepsLeft = 0;
	}

	public final void setScript(RingBuffer script) {
		this.script = script;
		this.scriptOver = false;
	}

	public final void setRenderer(Animation renderer) {
		this.renderer = renderer;
		this.resetAnim();
	}

	public final void startTalk(int talkDir) {
		this.talkPending = true;
		this.talkDir = (byte) talkDir;
		// The direction in force before the talk is kept in resumeDir.
		this.resumeDir = this.dir;
	}

	public final void restoreTile() {
		// mapData is row-major, so on a map 20 wide tile (3,2) is index 2 * 20 + 3 = 43.
		this.mapData[this.tileY * this.mapWidth + this.tileX] = (byte) this.tileUnder;
	}

	public final void place(int x, int y, byte direction) {
		// Writes the old tile back before the pixel position changes; dir and facing are set after
		// begin, so begin still sees the old direction.
		this.restoreTile();
		this.pixelX = x * 16;
		this.pixelY = y * 16;
		this.controller.begin(this);
		this.dir = direction;
		this.setFacing(direction);
	}

	public final void stepBack() {
		this.stepBackPending = true;
	}

	private void resetAnim() {
		anim.value = this.facing * 100 + this.state;
		this.frame = 0;
		this.frameStep = 1;
	}

	public final void setFacing(byte direction) {
		// Values outside 0..3 and repeats of the current facing are ignored, so an unchanged
		// facing never restarts the animation at frame 0.
		if(direction != this.facing && direction >= 0 && direction < 4) {
			this.facing = direction;
			this.resetAnim();
		}
	}

	public final void setState(byte state) {
		// Only states 0 and 1 are accepted; PlayerControl uses 0 when standing and 1 when walking.
		if(state != this.state && state >= 0 && state < 2) {
			this.state = state;
			this.resetAnim();
		}
	}

	public final void update() {
		if(this.updating && this.controller != null) {
			this.controller.update(this);
		}
		// The animation keeps advancing even while updating is false.
		if(this.renderer != null) {
			this.renderer.advance(this);
		}

	}

	public final void draw(Graphics g, int screenX, int screenY) {
		if(this.visible && this.renderer != null) {
			// screenX and screenY are an offset added to the actor's map pixel position.
			this.renderer.draw(g, screenX + this.pixelX, screenY + this.pixelY, this);
		}
	}
}
