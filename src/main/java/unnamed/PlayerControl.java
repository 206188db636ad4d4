/*
 * Moves the player actor from key input, one step at a time. begin clears the walking flags and
 * tells the owner the player was placed. onStep picks the next direction or a menu or trigger
 * action. onBlocked tries to slide around a corner, or stops and talks to the actor in the way.
 * onArrive runs region scripts, or an encounter check if no region script ran.
 */
package unnamed;

public final class PlayerControl extends Mover {
	public PlayerControl(MainGame game) {
		super(game);
	}

	public final boolean begin(Actor actor) {
		actor.stepBackPending = false;
		actor.stopped = true;
		this.owner.onPlayerPlaced();
		actor.keepWalking = false;
		actor.returnDir = -1;
		return super.begin(actor);
	}

	public final void onStep(Actor actor) {
		if(actor.stepBackPending) {
			actor.stepsLeft = 1;
			// (dir + 2) % 4 reverses the direction: 0 and 2 swap, as do 1 and 3. Exactly one step
			// is taken before input is read again.
			actor.dir = (byte)((actor.dir + 2) % 4);
			actor.setFacing(actor.dir);
			actor.setState((byte) 1);
			actor.stepBackPending = false;
			return;
		}
		byte key = KeyState.findPressedKey();
		byte previousDir = actor.dir;
		actor.stepsLeft = 1;
		// Key codes 5 and 7 act only for an actor of kind 0, and they cancel the step; key codes 0
		// to 3 map straight onto directions.
		if (key == 5 && actor.kind == 0) {
			this.owner.switchState(1, 0);
			actor.stepsLeft = 0;
		} else if (actor.kind == 0 && key == 7) {
			this.owner.pushCommands(new String[] {"trigger", "6"}, false);
			actor.stepsLeft = 0;
		} else if (key == 0) {
			actor.dir = 0;
		} else if (key == 1) {
			actor.dir = 1;
		} else if (key == 2) {
			actor.dir = 2;
		} else if (key == 3) {
			actor.dir = 3;
		} else if (!actor.keepWalking) {
			actor.stepsLeft = 0;
		}

		// While walking on without input, a key for the reverse direction ends the walk, keeps the
		// old direction and clears the held keys.
		if(actor.keepWalking) {
			byte p = previousDir;
			if(actor.dir == (p + 2) % 4) {
				actor.keepWalking = false;
				actor.dir = p;
				actor.stepsLeft = 0;
				KeyState.clearKeys();
			}
		}

		int dir;
		// After a corner slide from onBlocked, the saved direction is taken for one step,
		// overriding any key read above.
		if ((dir = actor.returnDir) >= 0) {
			actor.dir = (byte)dir;
			actor.stepsLeft = 1;
			actor.returnDir = -1;
		}

		if (actor.stepsLeft == 0) {
			actor.setState((byte)0);
		} else {
			actor.setState((byte)1);
			actor.setFacing(actor.dir);
			actor.stopped = false;
		}
	}

	public final boolean onBlocked(Actor actor, int trigger) {
		int turn = -1;
		// A negative trigger means nothing to talk to. The slide is taken only when exactly one
		// side is open; the current direction is saved in returnDir so the next onStep turns back.
		if(trigger < 0 && (turn = findTurn(actor)) >= 0) {
			actor.returnDir = actor.dir;
			actor.dir = (byte)turn;
			actor.stepping = false;
			actor.setFacing((byte)turn);
			return true;
		} else {
			if(trigger < 0 && turn >= 0) {
				return false;
			} else {
				actor.keepWalking = false;
				actor.stopped = true;
				actor.setState((byte)0);
				if(trigger >= 0) {
					// The talk direction is the reverse of the player's: a player moving in
					// direction 1 is talked to from direction 3.
					this.owner.talkTo(trigger, (actor.dir + 2) % 4);
				}
				return false;
			}
		}
	}

	public final void onArrive(Actor actor) {
		// stopped is set here, so a second arrival before the next step does nothing; a region
		// script that ran also cancels any walk or corner return.
		if(!actor.stopped) {
			actor.stopped = true;
			if(this.owner.runRegion(actor.tileX, actor.tileY)) {
				actor.keepWalking = false;
				actor.returnDir = -1;
				KeyState.clearKeys();
			} else {
				this.owner.checkEncounter();
			}
		}
	}

	// Returns the direction of the only open side, or -1 when neither or both sides are open.
	private static byte findTurn(Actor actor) {
		short x = actor.tileX;
		short y = actor.tileY;
		int firstTurn = -1;
		int secondTurn = -1;
		switch(actor.dir) {
			case 0:
				// A side counts as open only when both the tile beside the actor and the tile
				// diagonally ahead on that side are passable.
				if(Util.isPassable(actor, x - 1, y) && Util.isPassable(actor, x - 1, y - 1)) {
					firstTurn = 3;
				}

				if(Util.isPassable(actor, x + 1, y) && Util.isPassable(actor, x + 1, y - 1)) {
					secondTurn = 1;
				}
				break;
			case 1:
				if(Util.isPassable(actor, x, y - 1) && Util.isPassable(actor, x + 1, y - 1)) {
					firstTurn = 0;
				}

				if(Util.isPassable(actor, x, y + 1) && Util.isPassable(actor, x + 1, y + 1)) {
					secondTurn = 2;
				}
				break;
			case 2:
				if(Util.isPassable(actor, x + 1, y) && Util.isPassable(actor, x + 1, y + 1)) {
					firstTurn = 1;
				}

				if(Util.isPassable(actor, x - 1, y) && Util.isPassable(actor, x - 1, y + 1)) {
					secondTurn = 3;
				}
				break;
			case 3:
				if(Util.isPassable(actor, x, y + 1) && Util.isPassable(actor, x - 1, y + 1)) {
					firstTurn = 2;
				}

				if(Util.isPassable(actor, x, y - 1) && Util.isPassable(actor, x - 1, y - 1)) {
					secondTurn = 0;
				}
		}

		// Both sides open gives -1. One side open, say firstTurn 3 with secondTurn -1, gives max =
		// 3.
		return firstTurn < 0 || secondTurn < 0? (byte)Math.max(firstTurn, secondTurn) : -1;
	}
}
