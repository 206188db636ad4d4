package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for a screen or scene state. Subclasses supply update and
 * render; the remaining hooks have default implementations.
 */
public abstract class GameState {

	/**
	 * Back-reference to the MainGame that manages this state.
	 */
	public MainGame host;

	/**
	 * Runtime activation flag. Prevents duplicate enter/exit callbacks,
	 * since onActiveChange only fires when the flag actually changes.
	 */
	public boolean active;

	/**
	 * Generic index used by a concrete state to distinguish its
	 * internal variant or submachine.
	 */
	public int index;

	/**
	 * Enabled flag, true by default.
	 */
	public boolean enabled = true;

	public GameState(MainGame host) {
		this.host = host;
	}

	/**
	 * Sets the activation status (calling onActiveChange only when it changes),
	 * stores the index and requests a garbage collection.
	 */
	public final void setActive(boolean active, int index) {
		if (this.active != active) {
			this.active = active;
			onActiveChange(active);
		}
		this.index = index;
		System.gc();
	}

	/**
	 * Hook executed whenever the active flag toggles.
	 * Use it to initialize temporary state or clear references.
	 */
	public void onActiveChange(boolean active) {
	}

	public abstract void update();

	public abstract void render(Graphics g);

	/**
	 * Indicates whether the given key should be accepted.
	 * Returns true by default.
	 */
	public boolean accepts(int key) {
		return true;
	}

	/**
	 * Event hook; returns true when handled. Returns false by default.
	 */
	public boolean handleEvent(Graphics g, int id) {
		return false;
	}

	/**
	 * Item event hook; returns true when handled. Returns false by default.
	 */
	public boolean handleItemEvent(Graphics g, int itemIndex, Object item, int x, int y, int extra) {
		return false;
	}

	/**
	 * Custom item drawing hook. Does nothing by default.
	 */
	public void drawItem(Graphics g, int itemIndex, Object item, int x, int y) {
	}
}
