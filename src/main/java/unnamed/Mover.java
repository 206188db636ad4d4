package unnamed;

public class Mover {

    public MainGame owner;
    private int blockingTile;
    private boolean holdingInput;

    public Mover(MainGame owner) {
        this.owner = owner;
    }

    public boolean begin(Actor actor) {
        actor.gridX = (short) (actor.pixelX / 16);
        actor.gridY = (short) (actor.pixelY / 16);
        actor.tileX = actor.gridX;
        actor.tileY = actor.gridY;
        actor.startX = actor.gridX;
        actor.startY = actor.gridY;
        actor.turning = false;
        actor.oldDir = -1;
        actor.saveTile = actor.mapData[actor.tileY * actor.mapWidth + actor.tileX];
        actor.mapData[actor.tileY * actor.mapWidth + actor.tileX] = (byte) (actor.kind + 10);
        return false;
    }

    public final boolean update(Actor actor) {
        if (actor.turning && --actor.saveX < 0) {
            actor.turning = false;
            onFinish(actor);
        }
        if (!actor.turning) {
            if (actor.dirPending) {
                finish(actor);
                actor.dirPending = false;
                return false;
            }
            if (actor.oldDir != -1) {
                actor.setFacing(actor.oldDir);
                actor.oldDir = -1;
            }
            actor.prevY = 0;
            actor.prevX = 0;
            blockingTile = -1;
            if (actor.moveFlag <= 0) {
                onStep(actor);
                holdingInput = false;
            }
            if (actor.moveFlag > 0) {
                actor.turning = true;
                actor.saveX = (short) (16 / actor.speed - 1);
                switch (actor.dir) {
                    case 0:
                        if (canEnter(actor, actor.tileX, actor.tileY - 1)) {
                            actor.tileY--;
                            actor.prevY = (short) -actor.speed;
                        }
                        break;
                    case 1:
                        if (canEnter(actor, actor.tileX + 1, actor.tileY)) {
                            actor.tileX++;
                            actor.prevX = (short) actor.speed;
                        }
                        break;
                    case 2:
                        if (canEnter(actor, actor.tileX, actor.tileY + 1)) {
                            actor.tileY++;
                            actor.prevY = (short) actor.speed;
                        }
                        break;
                    case 3:
                        if (canEnter(actor, actor.tileX - 1, actor.tileY)) {
                            actor.tileX--;
                            actor.prevX = (short) -actor.speed;
                        }
                        break;
                }
                if (actor.prevX == 0 && actor.prevY == 0) {
                    if (actor.dir >= 4 || !checkTrigger(actor, blockingTile)) {
                        actor.moveFlag--;
                    }
                } else {
                    actor.mapData[actor.startY * actor.mapWidth + actor.startX] = (byte) actor.saveTile;
                    actor.saveTile = actor.mapData[actor.tileY * actor.mapWidth + actor.tileX];
                    actor.mapData[actor.tileY * actor.mapWidth + actor.tileX] = (byte) (actor.kind + 10);
                    actor.startX = actor.tileX;
                    actor.startY = actor.tileY;
                    actor.moveFlag--;
                }
            }
        }
        if (holdingInput) {
            if (!actor.waiting && KeyState.findPressedKey() == actor.dir) {
                actor.waiting = true;
            }
        } else {
            holdingInput = KeyState.findPressedKey() < 0;
        }
        if (actor.prevX != 0 || actor.prevY != 0) {
            actor.pixelX += actor.prevX;
            actor.pixelY += actor.prevY;
            return true;
        }
        return false;
    }

    public final boolean canEnter(Actor actor, int x, int y) {
        if (x >= 0 && x < actor.mapWidth && y >= 0 && y < actor.mapHeight) {
            if (actor.solid) {
                return true;
            }
            int index = y * actor.mapWidth + x;
            if (actor.mapData[index] >= 7) {
                blockingTile = actor.mapData[index] - 10;
                return false;
            }
            return true;
        }
        return false;
    }

    public void onStep(Actor actor) {
    }

    public boolean checkTrigger(Actor actor, int trigger) {
        return false;
    }

    public void onFinish(Actor actor) {
    }

    public final void finish(Actor actor) {
        actor.oldDir = actor.dir;
        actor.setFacing(actor.newDir);
        owner.pushCommands(actor.args, false);
    }

}
