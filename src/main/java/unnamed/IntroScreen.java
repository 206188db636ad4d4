/*
 * Loads three sprites when it becomes active and removes them when it goes inactive. Each update
 * counts frames; once a stage has lasted long enough it moves to the next sprite, and after the
 * last one it pushes the command "stage 0 1". render centres the current sprite on a white screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IntroScreen extends GameState {
	private int timer;
	private int stage;
	private String[] stageNames = new String[] {"other_0", "other_1", "other_2"};

	public IntroScreen(MainGame game) {
		super(game);
	}

	public final void onActiveChange(boolean isIdle) {
		int i;
		if(isIdle) {
			for(i = 0; i < this.stageNames.length; ++i) {
				ResourceCache.loadSprite("/other.bin", this.stageNames[i]);
			}

			this.stage = 0;
			this.timer = 0;
		} else {
			for(i = 0; i < this.stageNames.length; ++i) {
				ResourceCache.removeSprite(this.stageNames[i]);
			}

		}
	}

	public final void update() {
		// Stages 0 and 1 advance when timer exceeds 28, which is their 30th update after a reset
		// to 0; the last stage waits until timer exceeds 56.
		int delay = this.stage == 2? 4 : 2;
		if(this.timer > 14 * delay) {
			if(this.stage < this.stageNames.length - 1) {
				++this.stage;
				this.timer = 0;
			} else {
				// Stage and timer are left unchanged here, so the command is pushed again on every
				// later update while this state stays active.
				this.host.pushCommands(new String[] {"stage", "0", "1"}, false);
			}
		}

		++this.timer;
	}

	public final void render(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, 176, 208);
		SpriteImage spriteImg = ResourceCache.getSprite(this.stageNames[this.stage]);
		spriteImg.draw(g, (176 - spriteImg.getWidth()) / 2, (208 - spriteImg.getHeight()) / 2);
	}
}
