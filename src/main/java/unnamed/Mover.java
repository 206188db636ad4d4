/*
 * Moves an actor over a tile map one 16-pixel cell at a time, stamping the cell it occupies with
 * kind + 10. begin must run first to derive the tile from the pixel position and save the value it
 * covers. Each update either continues the current step or, when idle, handles a pending talk,
 * asks onStep for steps, checks the target with canEnter and moves the stamp; the three empty
 * hooks let subclasses refill steps and react.
 */
package unnamed;

public class Mover {

    public MainGame owner;
    private int blockedKind;
    private boolean keyReleased;

    public Mover(MainGame owner) {
        this.owner = owner;
    }

    public boolean begin(Actor actor) {
        actor.homeX = (short) (actor.pixelX / 16);
        actor.homeY = (short) (actor.pixelY / 16);
        actor.tileX = actor.homeX;
        actor.tileY = actor.homeY;
        actor.markedX = actor.homeX;
        actor.markedY = actor.homeY;
        actor.stepping = false;
        actor.resumeDir = -1;
        actor.tileUnder = actor.mapData[actor.tileY * actor.mapWidth + actor.tileX];
        actor.mapData[actor.tileY * actor.mapWidth + actor.tileX] = (byte) (actor.kind + 10);
        return false;
    }

    public final boolean update(Actor actor) {
        // A step spans the starting update plus stepFrames counting down to 0; onArrive runs on
        // the update after that.
        if (actor.stepping && --actor.stepFrames < 0) {
            actor.stepping = false;
            onArrive(actor);
        }
        if (!actor.stepping) {
            if (actor.talkPending) {
                talk(actor);
                actor.talkPending = false;
                return false;
            }
            if (actor.resumeDir != -1) {
                actor.setFacing(actor.resumeDir);
                actor.resumeDir = -1;
            }
            actor.deltaY = 0;
            actor.deltaX = 0;
            blockedKind = -1;
            if (actor.stepsLeft <= 0) {
                onStep(actor);
                keyReleased = false;
            }
            if (actor.stepsLeft > 0) {
                actor.stepping = true;
                // Example: speed 2 gives stepFrames 7, so eight updates of 2 pixels cover exactly
                // one cell.
                actor.stepFrames = (short) (16 / actor.speed - 1);
                // Directions 0 to 3 are up, right, down and left; other values leave both deltas
                // zero.
                switch (actor.dir) {
                    case 0:
                        if (canEnter(actor, actor.tileX, actor.tileY - 1)) {
                            actor.tileY--;
                            actor.deltaY = (short) -actor.speed;
                        }
                        break;
                    case 1:
                        if (canEnter(actor, actor.tileX + 1, actor.tileY)) {
                            actor.tileX++;
                            actor.deltaX = (short) actor.speed;
                        }
                        break;
                    case 2:
                        if (canEnter(actor, actor.tileX, actor.tileY + 1)) {
                            actor.tileY++;
                            actor.deltaY = (short) actor.speed;
                        }
                        break;
                    case 3:
                        if (canEnter(actor, actor.tileX - 1, actor.tileY)) {
                            actor.tileX--;
                            actor.deltaX = (short) -actor.speed;
                        }
                        break;
                }
                if (actor.deltaX == 0 && actor.deltaY == 0) {
                    // A direction of 4 or more spends a step standing still; a blocked move spends
                    // one unless onBlocked returns true, which retries it on the next idle update.
                    if (actor.dir >= 4 || !onBlocked(actor, blockedKind)) {
                        actor.stepsLeft--;
                    }
                } else {
                    // Restores the cell just left before stamping the new one, so only one cell
                    // carries this actor's mark.
                    actor.mapData[actor.markedY * actor.mapWidth + actor.markedX] = (byte) actor.tileUnder;
                    actor.tileUnder = actor.mapData[actor.tileY * actor.mapWidth + actor.tileX];
                    actor.mapData[actor.tileY * actor.mapWidth + actor.tileX] = (byte) (actor.kind + 10);
                    actor.markedX = actor.tileX;
                    actor.markedY = actor.tileY;
                    actor.stepsLeft--;
                }
            }
        }
        // After onStep the key must first be seen released; a later press matching dir then sets
        // keepWalking.
        if (keyReleased) {
            if (!actor.keepWalking && KeyState.findPressedKey() == actor.dir) {
                actor.keepWalking = true;
            }
        } else {
            keyReleased = KeyState.findPressedKey() < 0;
        }
        if (actor.deltaX != 0 || actor.deltaY != 0) {
            actor.pixelX += actor.deltaX;
            actor.pixelY += actor.deltaY;
            return true;
        }
        return false;
    }

    public final boolean canEnter(Actor actor, int x, int y) {
        if (x >= 0 && x < actor.mapWidth && y >= 0 && y < actor.mapHeight) {
            // With solid set, every in-bounds cell is enterable whatever its value.
            if (actor.solid) {
                return true;
            }
            int index = y * actor.mapWidth + x;
            // Values of 7 or more block; subtracting 10 undoes the kind + 10 stamp, so an actor's
            // cell yields that actor's kind.
            if (actor.mapData[index] >= 7) {
                blockedKind = actor.mapData[index] - 10;
                return false;
            }
            return true;
        }
        return false;
    }

    public void onStep(Actor actor) {
    }

    public boolean onBlocked(Actor actor, int trigger) {
        return false;
    }

    public void onArrive(Actor actor) {
    }

    public final void talk(Actor actor) {
        // The saved direction lets a later idle update restore facing once the talk's commands are
        // queued.
        actor.resumeDir = actor.dir;
        actor.setFacing(actor.talkDir);
        owner.pushCommands(actor.args, false);
    }

}
