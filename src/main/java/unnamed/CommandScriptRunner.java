/*
 * Runs an actor's command script: each onStep call takes entries from the actor's script and
 * applies them until it reaches one that takes time, or until "over" marks the script finished. A
 * wait or a move sets stepsLeft and returns. Instant commands (speeds, facing, state, solidity,
 * triggers, pause counters) do not return, so a run of them is applied within a single call.
 * onBlocked answers true for every mode.
 */
package unnamed;

public final class CommandScriptRunner extends Mover {
    public CommandScriptRunner(MainGame host) { super(host); }

    public final void onStep(Actor sprite) {
        while (sprite.script != null && !sprite.scriptOver) {
        	String[] parts;
            // A wait parks the actor with dir 4 for the given number of steps and puts a moving
            // actor back into state 0 before returning.
            if ((parts = (String[]) sprite.script.next())[0].equals("wait")) {
               int duration = Integer.parseInt(parts[1]);
               sprite.dir = 4;
               if (sprite.moving) sprite.setState((byte) 0);
               sprite.stepsLeft = (byte) duration;
               return;
            }
            // Every command that is not an x or y move is handled inside this block and loops on
            // to the next entry; only the two move branches below return.
            if (!parts[0].equals("xmove") && !parts[0].equals("xmoveto")) {
                if (!parts[0].equals("ymove") && !parts[0].equals("ymoveto")) {
                    if (parts[0].equals("trigger")) {
                        int index = Integer.parseInt(parts[1]);
                        owner.pushCommands(ResourceCache.takeEvent(index), false);
                    } else if (parts[0].equals("cspeed")) {
                        int index = Integer.parseInt(parts[1]);
                        // cspeed and aspeed take an index into shared tables rather than a raw
                        // value, so the argument must lie within that table's range.
                        sprite.speed = Resources.shiftTable[index];
                    } else if (parts[0].equals("aspeed")) {
                        int index = Integer.parseInt(parts[1]);
                        sprite.frameDelay = Resources.indexTable[index];
                    } else if (parts[0].equals("turn")) sprite.setFacing((byte) Integer.parseInt(parts[1]));
                    else if (parts[0].equals("state")) sprite.setState((byte) Integer.parseInt(parts[1]));
                    else if (parts[0].equals("auto")) sprite.moving = (byte) Integer.parseInt(parts[1]) == 1;
                    else if (parts[0].equals("free")) sprite.solid = !parts[1].equals("0");
                    else if (parts[0].equals("pause")) owner.blackDepth++;
                    else if (parts[0].equals("continue")) owner.blackDepth--;
                    else if (parts[0].equals("action")) sprite.startTalk(sprite.dir);
                    else if (parts[0].equals("over")) {
                        // over restores dir from facing and sets scriptOver, which ends the while
                        // loop now and on later calls.
                        sprite.dir = sprite.facing;
                        if (sprite.moving) sprite.setState((byte) 0);
                        sprite.scriptOver = true;
                        continue;
                    }
                    continue;
                }
                int moveY = Integer.parseInt(parts[1]);
                // ymoveto turns an absolute target row into a relative count, e.g. target 3 from
                // tileY 7 gives -4, so dir 0 and four steps.
                if (parts[0].equals("ymoveto")) moveY -= sprite.tileY;
                sprite.dir = moveY > 0 ? (byte) 2 : (byte) 0;
                sprite.setState((byte) 1);
                if (sprite.moving) sprite.setFacing(sprite.dir);
                sprite.stepsLeft = (byte) Math.abs(moveY);
                return;
            }
            int moveX = Integer.parseInt(parts[1]);
            // A positive count picks dir 1 and anything else, zero included, picks dir 3; e.g.
            // xmoveto 10 from tileX 6 gives moveX 4, so four steps in dir 1.
            if (parts[0].equals("xmoveto")) moveX -= sprite.tileX;
            sprite.dir = moveX > 0 ? (byte) 1 : (byte) 3;
            sprite.setState((byte) 1);
            if (sprite.moving) sprite.setFacing(sprite.dir);
            sprite.stepsLeft = (byte) Math.abs(moveX);
            return;
        }
    }

    public final boolean onBlocked(Actor sprite, int mode) { return true; }
}
