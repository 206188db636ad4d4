package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Hosts one sub-state chosen by index when activated
 * (0 IntroScreen, 1 TitleScreen, 2 EndScreen) and forwards
 * update and render to it.
 */
public final class StateManager extends GameState {

	/** Active sub-state selected by index. */
	private GameState current;

	public StateManager(MainGame host) {
		super(host);
	}

	public final void onActiveChange(boolean active) {
		if (active) {
			switch (index) {
				case 0:
					current = new IntroScreen(host);
					break;
				case 1:
					current = new TitleScreen(host);
					break;
				case 2:
					current = new EndScreen(host);
					break;
			}
			current.onActiveChange(true);
		} else {
			current.onActiveChange(false);
			current = null;
			System.gc();
		}
	}

	public final void update() {
		if (current != null) {
			current.update();
		}
	}

	public final void render(Graphics g) {
		if (current != null) {
			current.render(g);
		}
	}
}
