/*
 * Holds one map stage and its actors. load reads a stage header from a stream, pulls the tile
 * layers from /mapdata.bin, builds encounter weights, regions, scripts and the actor list, adds
 * the player last, then releases sprite images the stage no longer names and loads the ones it
 * needs. Each frame, update advances animated tiles, steps a camera scroll or recenters on the
 * player, and updates every actor. render draws the base layer into one of two off-screen buffers,
 * reusing the other buffer's last image shifted by the scroll when it can, then draws the
 * on-screen actors in sorted order. The screen is fixed at 176 by 208 pixels with 16-pixel tiles.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TileMap extends GameState {
    public int stageId;
    /**
     * Resource name of the tile sheet, "mappic_" plus a byte from the stage header; empty until
     * the first load.
     */
    public String mapPicName = "";
    public int width;
    public int height;
    /**
     * A value above 2 means an overlay layer is stored; otherwise overlayLayer stays null.
     */
    public int layerCount;
    public byte[] baseLayer;
    public byte[] overlayLayer;
    public byte[] topLayer;
    /**
     * One byte list per animated tile: the first byte is the tick divisor, the rest are the tile
     * ids to cycle.
     */
    private Vector animFrames = new Vector();
    /**
     * Index 0 is unused; slot i + 1 holds the current tile id for animFrames element i, refreshed
     * by update.
     */
    public byte[] animState;
    private Object[] regions;
    /**
     * Element 0 is the default battle background; after it come groups of four per entry: the
     * value put into a fight command at 4j + 1, then its weights for group sizes 1, 2 and 3 at 4j
     * + 2 to 4j + 4.
     */
    public short[] spawnTable;
    /**
     * Row 0 holds the weights for single encounters, row 1 for pairs, row 2 for groups of three,
     * one byte per spawnTable entry.
     */
    private byte[][] spawnWeights;
    /**
     * Counts down once per updateSpawns call; randomizeSpawnTimer resets it to 18 plus a random
     * value.
     */
    public int respawnTimer;
    public boolean flag;
    /**
     * Start tile x and y of each map-defined actor, two shorts per actor.
     */
    public short[] spriteData;
    public Object[] scripts;
    /**
     * Names this map has loaded into ResourceCache, used to release what the next stage no longer
     * needs.
     */
    public Vector loadedNames = new Vector();
    public Vector sprites = new Vector();
    /**
     * Screen position of the map's top-left corner: zero or negative when the map is larger than
     * the screen, positive when a smaller map is centered.
     */
    public int offsetX;
    public int offsetY;
    public Actor player;
    /**
     * While true the camera moves toward targetX and targetY instead of following the player, and
     * host.blackDepth stays raised by one.
     */
    private boolean scrolling;
    private int scrollSpeed;
    private Vector drawQueue = new Vector();
    private int animTick;
    private int targetX;
    private int targetY;
    /**
     * Distance left at the previous scroll step; an unchanged distance means clamping stopped the
     * camera, which ends the scroll.
     */
    private int lastDx;
    private int lastDy;
    /**
     * Visible tile range set by render, start inclusive and end exclusive, read by drawTiles and
     * the edge redraws.
     */
    private int tileStartX;
    private int tileEndX;
    private int tileStartY;
    private int tileEndY;
    /**
     * Offset at the last render or clamp; its difference from offsetX is the shift render applies
     * when reusing the other buffer.
     */
    private int prevOffsetX;
    private int prevOffsetY;
    /**
     * Forces a full base-layer redraw on the next render instead of the shift-and-patch path.
     */
    private boolean dirty = true;
    /**
     * Which of the two shared off-screen buffers render draws into; it alternates every frame so
     * the other keeps the last image.
     */
    private int bufferIndex = 0;

    public TileMap(MainGame host) { super(host); }

    public final void onActiveChange(boolean active) {
        if (active) {
            // Becoming active restarts the buffer pair at index 0 with a full redraw, so no stale
            // image is shifted into view.
            bufferIndex = 0;
            animTick = 0;
            dirty = true;
        }
    }

    public final void load(DataInputStream stream, int stageId, int startX, int startY, int facing) {
        // Old map data is dropped and gc requested before the new arrays are allocated, so both
        // maps need not sit in memory at once.
        sprites.removeAllElements();
        animFrames.removeAllElements();
        scripts = null;
        regions = null;
        topLayer = overlayLayer = baseLayer = null;
        System.gc();
        this.stageId = stageId;
        // Collects every image name the new stage uses; loaded names missing from it are released
        // below.
        Vector namesToKeep = new Vector();

        try {
            mapPicName = "mappic_" + stream.readUnsignedByte();
            namesToKeep.addElement(mapPicName);
            // The second header byte selects the entry inside /mapdata.bin that holds this stage's
            // layers.
            Util.openResource("/mapdata.bin", stream.readUnsignedByte());
            readLayers(Util.dataStream);
            Util.closeResource();
            System.gc();

            spawnTable = Util.readShortArray(stream);
            if (spawnTable != null) {
                // (length - 1) / 4 entries because element 0 is not part of a group, e.g. length 9
                // gives two entries.
                spawnWeights = new byte[3][(spawnTable.length - 1) / 4];
                for (int i = 0; i < (spawnWeights[0]).length; i++) {
                    (spawnWeights[0])[i] = (byte) spawnTable[i * 4 + 2];
                    (spawnWeights[1])[i] = (byte) spawnTable[i * 4 + 3];
                    (spawnWeights[2])[i] = (byte) spawnTable[i * 4 + 4];
                }
            }

            flag = stream.readBoolean();
            regions = readRegions(stream);
            scripts = Util.readSplitRow(stream);

            // Each map actor's record is read field by field in this fixed order; its start x and
            // y are also kept in spriteData.
            int spriteCount = stream.readInt();
            spriteData = new short[spriteCount * 2];
            for (int i = 0; i < spriteCount; i++) {
                byte type = stream.readByte();
                String name = Util.readString(stream);
                spriteData[i * 2] = stream.readShort();
                spriteData[i * 2 + 1] = stream.readShort();
                byte direction = stream.readByte();
                byte state = stream.readByte();
                byte speed = stream.readByte();
                byte frameDelay = stream.readByte();
                Animation anim = ResourceCache.getAnimation(Util.readString(stream));
                String spritePic = "sprite_" + Util.readString(stream);
                namesToKeep.addElement(spritePic);
                Mover movement = ResourceCache.getMover(Util.readString(stream));
                RingBuffer script = Util.readMeta(stream);
                byte wanderRange = stream.readByte();
                Object[] args = Util.readSplitRow(stream);
                Actor actor = new Actor(type, name, spriteData[i * 2], spriteData[i * 2 + 1], direction, state, speed, frameDelay, anim, spritePic, movement, script, wanderRange, args);
                // setMap must come after readLayers, since it hands the actor the map size and the
                // top layer.
                actor.setMap(width, height, topLayer);
                sprites.addElement(actor);
            }

            // The player is built from the host's current settings rather than the stream, added
            // last, and becomes the camera target.
            namesToKeep.addElement(host.playerSpriteName);
            // Kind 0 is what getActor(0) and setPlayerSprite look for.
            Actor playerActor = new Actor(0, ((Fighter) host.activePlayers.elementAt(0)).name, startX, startY, (byte) facing, (byte) 0, host.playerSpeed, (byte) 2, ResourceCache.getAnimation(host.animationName), host.playerSpriteName, ResourceCache.getMover("manual"), null, (byte) 0, null);
            playerActor.setMap(width, height, topLayer);
            sprites.addElement(playerActor);
            player = playerActor;
            centerOnPlayer();
            stream.close();
        } catch (Exception exception) { }

        // Any exception while reading is swallowed, so the code below runs with whatever was
        // loaded up to that point.
        System.gc();

        // Releases images the new stage does not name; i-- keeps the index on the element that
        // slid into the removed slot.
        for (int i = 0; i < loadedNames.size(); i++) {
            if (namesToKeep.indexOf(loadedNames.elementAt(i)) == -1) {
                ResourceCache.removeSprite((String) loadedNames.elementAt(i));
                loadedNames.removeElementAt(i--);
            }
        }
        System.gc();

        // A map with a spawn table gets the effect data and the fixed image set below; a map
        // without one releases them.
        if (spawnTable != null) {
            Util.openResource("/effect.bin", -1);
            ResourceCache.loadEffectsAndFrames(Util.dataStream);
            Util.closeResource();
            ResourceCache.loadSpriteScaled("/other/23.png", "cursor", 2);
            ResourceCache.loadSpriteScaled("/other/24.png", "cursor1", 2);
            ResourceCache.loadSpriteScaled("/other/43.png", "subhp", 10);
            ResourceCache.loadSpriteScaled("/other/44.png", "addhp", 10);
            ResourceCache.loadSpriteScaled("/other/45.png", "submp", 10);
            ResourceCache.loadSpriteScaled("/other/46.png", "addmp", 10);
            ResourceCache.loadSpriteScaled("/other/11.png", "self", 2);
            ResourceCache.loadSpriteScaled("/other/34.png", "barborder", 2);
            ResourceCache.loadSprite("/other/35.png", "fmp1");
            ResourceCache.loadSpriteScaled("/other/36.png", "fmp2", 8);
            ResourceCache.loadSprite("/other/37.png", "fmp3");
            ResourceCache.loadSprite("/other/38.png", "fmp4");
            ResourceCache.loadSprite("/other/39.png", "fmp5");
            ResourceCache.loadSprite("/other/26.png", "fmp6");
        } else {
            ResourceCache.releaseEffects();
            ResourceCache.removeSprite("cursor");
            ResourceCache.removeSprite("cursor1");
            ResourceCache.removeSprite("subhp");
            ResourceCache.removeSprite("addhp");
            ResourceCache.removeSprite("submp");
            ResourceCache.removeSprite("addmp");
            ResourceCache.removeSprite("self");
            ResourceCache.removeSprite("barborder");
            ResourceCache.removeSprite("fmp1");
            ResourceCache.removeSprite("fmp2");
            ResourceCache.removeSprite("fmp3");
            ResourceCache.removeSprite("fmp4");
            ResourceCache.removeSprite("fmp5");
            ResourceCache.removeSprite("fmp6");
        }
        System.gc();

        // Tile sheets load from /mappic.bin in 16 by 16 frames and everything else from
        // /sprite.bin in 16 by 32; each name is recorded in loadedNames once.
        for (int i = 0; i < namesToKeep.size(); i++) {
            String name = (String) namesToKeep.elementAt(i);
            if (name.indexOf("mappic") > -1) {
                ResourceCache.loadSpriteSized("/mappic.bin", name, 16, 16);
            } else {
                ResourceCache.loadSpriteSized("/sprite.bin", name, 16, 32);
            }
            if (loadedNames.indexOf(name) == -1) {
                loadedNames.addElement(name);
            }
        }
        System.gc();
        randomizeSpawnTimer();
        bufferIndex = 0;
        animTick = 0;
        dirty = true;
        host.maskEnabled = false;
    }

    /**
     * Reads width, height and layer count, then width * height bytes per layer in the order base,
     * overlay (only when layerCount exceeds 2) and top, then the animated tile lists.
     */
    private void readLayers(DataInputStream stream) {
        try {
            width = stream.readInt();
            height = stream.readInt();
            layerCount = stream.readByte();
            int size = width * height;
            baseLayer = new byte[size];
            stream.readFully(baseLayer, 0, size);
            if (layerCount > 2) {
                overlayLayer = new byte[size];
                stream.readFully(overlayLayer, 0, size);
            }
            topLayer = new byte[size];
            stream.readFully(topLayer, 0, size);
            byte animCount;
            if ((animCount = stream.readByte()) > 0) {
                animFrames.removeAllElements();
                // Sized animCount + 1 so update can write entry i at slot i + 1, leaving slot 0
                // unused.
                animState = new byte[animCount + 1];
                for (int i = 0; i < animCount; i++) {
                    // The stored byte is the number of frame ids, so one more byte is read to
                    // include the leading divisor.
                    byte[] frames = new byte[stream.readByte() + 1];
                    for (int j = 0; j < frames.length; j++) frames[j] = stream.readByte();
                    animFrames.addElement(frames);
                }
            }
            stream.close();
        } catch (Exception exception) { return; }
    }

    /**
     * The region string is split with '$' and '#'; field 0 of each row holds the points, split
     * with '/' and ',' into x,y pairs, and field 1 the scripts, split with ';' and ' '. Returns
     * null for a null or empty string.
     */
    private static Object[] readRegions(DataInputStream stream) {
        String data = Util.readString(stream);
        if (data != null && data.length() > 0) {
            Object[] regionRaw = Util.splitTable(data, '$', '#');
            Object[] regionList = new Object[regionRaw.length];
            for (int i = 0; i < (regionList).length; i++) {
                Object[] rawPoints = Util.splitTable(((String[]) (regionRaw[i]))[0], '/', ',');
                Object[] points = new Object[rawPoints.length];
                for (int j = 0; j < (rawPoints).length; j++) {
                    String[] coords = (String[]) (rawPoints[j]);
                    short[] point;
                    (point = new short[2])[0] = (short) Integer.parseInt(coords[0]);
                    point[1] = (short) Integer.parseInt(coords[1]);
                    points[j] = point;
                }
                Object[] scripts = Util.splitTable(((String[]) (regionRaw[i]))[1], ';', ' ');
                regionList[i] = new PairLookup(points, scripts);
            }
            return regionList;
        }
        return null;
    }

    /**
     * Returns the first non-null find result in region order, so an earlier region wins where two
     * overlap; null when there are no regions or none match.
     */
    public final Object[] findRegion(int tileX, int tileY) {
        if (regions != null) {
            for (int i = 0; i < regions.length; i++) {
                Object[] result;
                if ((result = ((PairLookup) (regions)[i]).find(tileX, tileY)) != null) return result;
            }
        }
        return null;
    }

    /**
     * Changes the picture of the kind 0 actor and loads the image only if this map has not loaded
     * it yet; does nothing when no such actor exists.
     */
    public final void setPlayerSprite(String spriteName) {
        Actor player;
        if ((player = getActor(0)) != null) {
            player.pictureName = spriteName;
            if (loadedNames.indexOf(spriteName) == -1) {
                ResourceCache.loadSpriteSized("/sprite.bin", spriteName, 16, 32);
                loadedNames.addElement(spriteName);
            }
        }
    }

    public final void randomizeSpawnTimer() { respawnTimer = Util.randomInt(8) + 18; }

    /**
     * Ignored while a scroll is running. Clearing player stops update from recentering, and is not
     * undone here; blackDepth stays raised until stepScroll reports arrival.
     */
    public final void beginScroll(int targetTileX, int targetTileY, int speed) {
        if (!scrolling) {
            targetX = targetTileX;
            targetY = targetTileY;
            scrollSpeed = speed;
            player = null;
            scrolling = true;
            host.blackDepth++;
        }
    }

    public final void addActor(Actor actor) {
        if (sprites.indexOf(actor) < 0) sprites.addElement(actor);
    }

    /**
     * Removes the first actor of the given kind, calling restoreTile on it first; does nothing if
     * none matches.
     */
    public final void removeActor(int kind) {
        Actor actor;
        if ((actor = getActor(kind)) != null) {
            actor.restoreTile();
            sprites.removeElementAt(sprites.indexOf(actor));
        }
    }

    /**
     * Linear search returning the first match, so with duplicate kinds the later actors are never
     * returned.
     */
    public final Actor getActor(int spriteId) {
        for (int i = 0; i < sprites.size(); i++) {
            Actor sprite;
            if ((sprite = (Actor) (sprites.elementAt(i))).kind == spriteId) return sprite;
        }
        return null;
    }

    public final void setAllUpdating(boolean updating) {
        for (int i = 0; i < sprites.size(); i++) ((Actor) sprites.elementAt(i)).updating = updating;
    }

    public final void updateSpawns() {
        // The post-decrement fires only once the timer has gone below zero, e.g. starting from 18
        // the 20th call starts an encounter.
        if (spawnTable != null && respawnTimer-- < 0) {
            randomizeSpawnTimer();
            int groupSize = 1;
            int roll;
            // Rolls below 29 give one member, 29 to 68 two, and 69 or more three.
            if ((roll = Util.randomInt(100)) >= 29) groupSize = 2;
            if (roll >= 69) groupSize = 3;
            String[] command;
            (command = new String[groupSize + 5])[0] = "fight";
            command[1] = "1";
            command[2] = "1";
            int background;
            // A non-zero background from the host overrides the map default kept in spawnTable[0].
            if ((background = host.getBattleBackground()) == 0) command[3] = String.valueOf(spawnTable[0]);
            else command[3] =  String.valueOf(background);
            command[4] = String.valueOf(groupSize);
            byte[] probabilities = spawnWeights[groupSize - 1];
            for (int i = 0; i < groupSize; i++) {
                roll = Util.randomInt(100);
                int total = 0;
                // Weighted pick: weights are summed until the roll is within the total, e.g.
                // weights 40 and 60 with roll 55 pick entry 1; if the weights sum below the roll,
                // nothing is chosen and that slot stays null.
                for (int j = 0; j < probabilities.length; j++) {
                    total += probabilities[j];
                    if (roll <= total) {
                        command[i + 5] = String.valueOf(spawnTable[j * 4 + 1]);
                        break;
                    }
                }
            }
            KeyState.clearKeys();
            host.pushCommands(command, false);
        }
    }

    /**
     * Saves the old offset, then moves by the delta and clamps so no map edge comes inside the 176
     * by 208 screen; on an axis where the map is no larger than the screen it is centered and the
     * delta ignored, e.g. width 8 is 128 px wide, giving offsetX 24.
     */
    private void clampOffset(int deltaX, int deltaY) {
        prevOffsetX = offsetX;
        prevOffsetY = offsetY;
        int pixelWidth;
        if ((pixelWidth = width * 16) <= 176) offsetX = (176 - pixelWidth) / 2;
        else {
            offsetX = offsetX + deltaX;
            if (offsetX > 0) offsetX = 0;
            if (offsetX + pixelWidth < 176) offsetX = 176 - pixelWidth;
        }
        int pixelHeight;
        if ((pixelHeight = height * 16) <= 208) offsetY = (208 - pixelHeight) / 2;
        else {
            offsetY += deltaY;
            if (offsetY > 0) offsetY = 0;
            if (offsetY + pixelHeight < 208) offsetY = 208 - pixelHeight;
        }
    }

    /**
     * The delta that would put the point 8 px right of and 16 px below the player's pixel position
     * at screen center (88, 104); e.g. offsetX -40 and pixelX 120 give 88 + 40 - 120 - 8 = 0,
     * already centered.
     */
    private void centerOnPlayer() {
        int deltaX = 88 - offsetX - player.pixelX - 8;
        int deltaY = 104 - offsetY - player.pixelY - 16;
        if (deltaX != 0 || deltaY != 0) clampOffset(deltaX, deltaY);
    }

    /**
     * Moves toward putting the target pixel at screen center (88, 104). With a positive speed the
     * longer axis moves at most scrollSpeed and the other in proportion, e.g. delta (30, 10) at
     * speed 4 steps (4, 1). Returns true when the delta is zero or unchanged since the last step;
     * a speed of 0 or less jumps in one call.
     */
    private boolean stepScroll() {
        int deltaX = 88 - offsetX - targetX;
        int deltaY = 104 - offsetY - targetY;
        if (scrollSpeed > 0) {
            if (lastDx == deltaX && lastDy == deltaY || deltaX == 0 && deltaY == 0) return true;
            int stepX, stepY;
            if (Math.abs(deltaX) >= Math.abs(deltaY)) {
                stepX = Math.abs(deltaX) > scrollSpeed ? Util.sign(deltaX) * scrollSpeed : deltaX;
                stepY = deltaY * stepX / deltaX;
            } else {
                stepY = Math.abs(deltaY) > scrollSpeed ? Util.sign(deltaY) * scrollSpeed : deltaY;
                stepX = deltaX * stepY / deltaY;
            }
            clampOffset(stepX, stepY);
            lastDx = deltaX;
            lastDy = deltaY;
            return false;
        }
        clampOffset(deltaX, deltaY);
        return true;
    }

    /**
     * Layer 0 is base, 1 overlay and any other index top; setting dirty makes the next render
     * redraw in full. A positive base tile is also drawn straight into the current buffer.
     */
    public final void setTile(int layerIndex, int tileX, int tileY, int tileId) {
        byte[] layer;
        switch (layerIndex) {
        case 0: layer = baseLayer;
            if (tileId > 0) {
                int pixelX = offsetX + (tileX + 1) * 16;
                int pixelY = offsetY + (tileY + 1) * 16;
                ResourceCache.getSprite(mapPicName).drawFrame((Util.bufferGraphics)[bufferIndex], tileId, pixelX, pixelY);
            }
            break;
        case 1: layer = overlayLayer;
            break;
        default: layer = topLayer;
        }
        layer[tileY * width + tileX] = (byte) tileId;
        dirty = true;
    }

    /**
     * Draws one row (horizontal) or one column of base-layer tiles at lineIndex, from start to end
     * - 1; ids of zero or less draw nothing.
     */
    private void drawLine(Graphics gfx, SpriteImage mapPic, boolean horizontal, int start, int end, int lineIndex) {
        int baseOffset = lineIndex * 16;
        for (int i = start; i < end; i++) {
            int mapIndex;
            int screenX;
            int screenY;
            if (horizontal) {
                mapIndex = lineIndex * width + i;
                screenX = offsetX + i * 16;
                screenY = offsetY + baseOffset;
            } else {
                mapIndex = i * width + lineIndex;
                screenX = offsetX + baseOffset;
                screenY = offsetY + i * 16;
            }
            byte tileId;
            if ((tileId = baseLayer[mapIndex]) > 0) mapPic.drawFrame(gfx, tileId, screenX, screenY);
        }
    }

    /**
     * Draws the given layer over the visible range render computed, skipping ids of zero or less.
     */
    private void drawTiles(Graphics gfx, SpriteImage mapPic, byte[] layer) {
        int mapIndex = 0;
        int tileId = 0;
        int screenX = tileStartX * 16;
        int tileRow = 0;
        int screenY = offsetY + tileStartY * 16;
        for (int y = tileStartY; y < tileEndY; y++) {
            int currentScreenX = offsetX + screenX;
            int currentMapIndex = y * width;
            for (int x = tileStartX; x < tileEndX; x++) {
                if ((tileId = layer[currentMapIndex + x]) > 0) mapPic.drawFrame(gfx, tileId, currentScreenX, screenY);
                currentScreenX += 16;
            }
            screenY += 16;
        }
    }

    public final void update() {
        if (animState != null) {
            // each frame list starts with its tick divisor, followed by the tile ids to cycle through
            for (int i = 0; i < animFrames.size(); i++) {
                byte[] frameList = (byte[])animFrames.elementAt(i);
                // Frame number is animTick / divisor wrapped over the frame count; e.g. divisor 4
                // with 3 frames at tick 13 gives 13 / 4 = 3 and 3 % 3 = 0, the first frame id at
                // index 1.
                animState[i + 1] = frameList[animTick / frameList[0] % (frameList.length - 1) + 1];
            }
            animTick++;
        }
        // During a scroll the camera follows it and releases blackDepth once on arrival; otherwise
        // it follows the player when one is set.
        if (scrolling) {
            if (stepScroll()) {
                scrolling = false;
                host.blackDepth--;
            }
        }
        else if (player != null) centerOnPlayer();
        for (int i = 0; i < sprites.size(); i++) (  (Actor) (sprites.elementAt(i))).update();
    }

    public final void render(Graphics gfx) {
        SpriteImage mapPic = ResourceCache.getSprite(mapPicName);
        // The other buffer still holds the image drawn last frame, which the shift path below
        // reuses.
        int nextBufferIndex = (bufferIndex + 1) % 2;
        Graphics buffer;
        (buffer = (Util.bufferGraphics)[bufferIndex]).setClip(0, 0, 176, 208);
        buffer.setColor(0);
        buffer.fillRect(0, 0, 176, 208);

        if (mapPic != null) {
            // tileStartX is the column at the left screen edge, and tileEndX works out to one past
            // the last visible column, capped at width; e.g. width 20 and offsetX -40 give start 2
            // and end 20 - (288 - 176) / 16 + 1 = 14.
            tileStartX = (0 - offsetX) / 16;
            if (tileStartX < 0) tileStartX = 0;
            tileEndX = width - ((width - tileStartX) * 16 - 176) / 16 + 1;
            if (tileEndX > width) tileEndX = width;
            tileStartY = (0 - offsetY) / 16;
            if (tileStartY < 0) tileStartY = 0;
            tileEndY = height - ((height - tileStartY) * 16 - 208) / 16 + 1;
            if (tileEndY > height) tileEndY = height;

            // Only two lines per edge are patched below, so a jump of more than one tile forces a
            // full redraw.
            if (Math.abs(prevOffsetX - offsetX) > 16 || Math.abs(prevOffsetY - offsetY) > 16) dirty = true;
            if (dirty) {
                drawTiles(buffer, mapPic, baseLayer);
                dirty = false;
            } else {
                // reuse the previous frame shifted by the scroll delta and redraw only the exposed edges
                int deltaX = offsetX - prevOffsetX;
                int deltaY = offsetY - prevOffsetY;
                // The old image is drawn shifted by the delta; e.g. offsetX falling by 4 moves it
                // 4 px left and exposes the right edge, refilled from the last two visible
                // columns.
                buffer.drawImage((Util.buffers)[nextBufferIndex], deltaX, deltaY, 0);
                if (deltaX < 0) {
                    drawLine(buffer, mapPic, false, tileStartY, tileEndY, tileEndX - 1);
                    drawLine(buffer, mapPic, false, tileStartY, tileEndY, tileEndX - 2);
                }
                if (deltaX > 0) {
                    drawLine(buffer, mapPic, false, tileStartY, tileEndY, tileStartX);
                    drawLine(buffer, mapPic, false, tileStartY, tileEndY, tileStartX + 1);
                }
                if (deltaY < 0) {
                    drawLine(buffer, mapPic, true, tileStartX, tileEndX, tileEndY - 1);
                    drawLine(buffer, mapPic, true, tileStartX, tileEndX, tileEndY - 2);
                }
                if (deltaY > 0) {
                    drawLine(buffer, mapPic, true, tileStartX, tileEndX, tileStartY);
                    drawLine(buffer, mapPic, true, tileStartX, tileEndX, tileStartY + 1);
                }
            }
            // Stored so the next frame's delta is measured from this one.
            prevOffsetX = offsetX;
            prevOffsetY = offsetY;
        }
        // The finished tile image goes to the screen first, and actors are drawn over it.
        gfx.drawImage((Util.buffers)[bufferIndex], 0, 0, 0);
        drawQueue.removeAllElements();
        for (int i = 0; i < sprites.size(); i++) {
            Actor actor;
            SpriteImage spriteImage = ResourceCache.getSprite((actor = (Actor)(sprites).elementAt(i)).pictureName);
            int spriteWidth = spriteImage.getWidth();
            int spriteHeight = spriteImage.getHeight();
            int screenX = offsetX + actor.pixelX - (spriteWidth - 16) / 2;
            int screenY = offsetY + actor.pixelY - spriteHeight + 16;
            // Only actors whose image overlaps the screen are queued; the image is centered on its
            // 16-px cell and its bottom lines up with the cell's bottom edge.
            if (screenX > -spriteWidth && screenX < 176 && screenY > -spriteHeight && screenY < 208) {
                // non-solid actors come first, ordered by y; solid ones after them, ordered by id
                int insertIndex;
                // Insertion stops at the first queued actor this one must precede, so actors with
                // equal keys keep their order in the sprites list.
                for (insertIndex = 0; insertIndex < drawQueue.size(); insertIndex++) {
                    Actor existingActor;
                    if (!(existingActor = (Actor)(drawQueue).elementAt(insertIndex)).solid && !actor.solid) {
                        if (existingActor.pixelY > actor.pixelY) break;
                    } else if (existingActor.solid && actor.solid && existingActor.kind > actor.kind) break;
                    if (existingActor.solid && !actor.solid) break;
                }
                drawQueue.insertElementAt(actor, insertIndex);
            }
        }
        for (int i = 0; i < drawQueue.size(); i++) ((Actor)(drawQueue).elementAt(i)).draw(gfx, offsetX, offsetY);
        gfx.setClip(0, 0, 176, 208);
        // Swapping makes the next frame draw into the other buffer and shift the image just
        // finished.
        bufferIndex = nextBufferIndex;
    }
}
