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
	public byte scriptId;
	public boolean scriptPending;
	public boolean moving = true;
	public boolean turnRequested;
	public short gridX;
	public short gridY;
	public short startX;
	public short startY;
	public short tileX;
	public short tileY;
	public short prevX;
	public short prevY;
	public boolean turning;
	public boolean waiting;
	public byte queuedDir;
	public short saveX;
	public short saveTile;
	public byte moveFlag;
	public byte dir;
	public boolean dirPending;
	public byte newDir;
	public byte oldDir;
	public boolean stopped;
	public boolean attached = true;
	public String text;
	public byte facing;
	public byte moveDelay;
	public byte frame;
	public byte level;
	public byte frameStep = 1;
	public IntBox anim = new IntBox();
	private Animation renderer;
	private byte state;

	public Actor(int kind, String name, int x, int y, byte direction, byte state, byte speed,
				byte moveDelay, Animation renderer, String text, Mover movementType,
				RingBuffer script, byte item, Object[] args) {
		this.kind = kind;
		this.name = name;
		this.pixelX = x * 16;
		this.pixelY = y * 16;
		this.dir = direction;
		this.setFacing(direction);
		this.setState(state);
		this.setRenderer(renderer);
		// Renderers named "1*1*1" take the raw values; others go through the lookup tables.
		if(renderer.name.equals("1*1*1")) {
			this.speed = speed;
			this.moveDelay = moveDelay;
		} else {
			this.speed = Resources.shiftTable[speed];
			this.moveDelay = Resources.indexTable[moveDelay];
		}

		this.text = text;
		this.setController(movementType);
		this.setScript(script);
		this.scriptId = item;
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
		this.gridX = (short) (this.pixelX / 16);
		this.gridY = (short) (this.pixelY / 16);
		this.moveFlag = 0;
	}

	public final void setScript(RingBuffer script) {
		this.script = script;
		this.scriptPending = false;
	}

	public final void setRenderer(Animation renderer) {
		this.renderer = renderer;
		this.resetAnim();
	}

	public final void queueDir(int newDir) {
		this.dirPending = true;
		this.newDir = (byte) newDir;
		this.oldDir = this.dir;
	}

	public final void restoreTile() {
		this.mapData[this.tileY * this.mapWidth + this.tileX] = (byte) this.saveTile;
	}

	public final void place(int x, int y, byte direction) {
		this.restoreTile();
		this.pixelX = x * 16;
		this.pixelY = y * 16;
		this.controller.begin(this);
		this.dir = direction;
		this.setFacing(direction);
	}

	public final void requestTurn() {
		this.turnRequested = true;
	}

	private void resetAnim() {
		anim.value = this.facing * 100 + this.state;
		this.frame = 0;
		this.frameStep = 1;
	}

	public final void setFacing(byte direction) {
		if(direction != this.facing && direction >= 0 && direction < 4) {
			this.facing = direction;
			this.resetAnim();
		}
	}

	public final void setState(byte state) {
		if(state != this.state && state >= 0 && state < 2) {
			this.state = state;
			this.resetAnim();
		}
	}

	public final void update() {
		if(this.attached && this.controller != null) {
			this.controller.update(this);
		}
		if(this.renderer != null) {
			this.renderer.advance(this);
		}

	}

	public final void draw(Graphics g, int screenX, int screenY) {
		if(this.visible && this.renderer != null) {
			this.renderer.draw(g, screenX + this.pixelX, screenY + this.pixelY, this);
		}
	}
}
