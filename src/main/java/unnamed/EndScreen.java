/*
 * When it becomes active, stops all sound and sets the result from the first active player's
 * knockedOut flag: 0 if knocked out, 1 if not. It then draws one of two centred strings on a black
 * 176x208 screen and pushes a "reset" command once the frame timer reaches 28.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EndScreen extends GameState {
	private int result;

	private int timer;

	public EndScreen(MainGame game) {
		super(game);
	}

	public final void onActiveChange(boolean isIdle) {
		SoundPlayer.getInstance().stop();
		if(isIdle) {
			Fighter fighter = (Fighter) this.host.activePlayers.elementAt(0);
			if(fighter.knockedOut) {
				this.result = 0;
			}

			if(!fighter.knockedOut) {
				this.result = 1;
			}
		}
	}

	public final void update() {
		if(this.result == 0) {
			// The test is for equality and timer grows by one on every update, so "reset" is
			// pushed once, on the 29th update.
			if(this.timer == 28) {
				this.host.pushCommands(new String[] {"reset"}, true);
			}
		}

		if(this.result == 1) {
			if(this.timer == 28) {
				this.host.pushCommands(new String[] {"reset"}, true);
			}
		}

		++this.timer;
	}

	public final void render(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		String EndScene;
		if(this.result == 0) {
			g.setColor(16777215);
			EndScene = "\u6e38\u620f\u7ed3\u675f";
			// Centres the text across the 176-pixel width; text 64 wide starts at x = 56.
			g.drawString(EndScene, (176 - Util.textWidth(EndScene)) / 2, 96, 0);
		}

		if(this.result == 1) {
			g.setColor(16777215);
			EndScene = "\u6e38\u620f\u901a\u5173";
			g.drawString(EndScene, (176 - Util.textWidth(EndScene)) / 2, 96, 0);
		}
	}
}
