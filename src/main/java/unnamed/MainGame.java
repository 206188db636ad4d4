/*
 * Runs the shared core of the game. Each frame GameCanvas calls update and then render. update
 * first advances the dialog box, then drains the command queue from the front, then updates the
 * current state, except the map while a dialog shows. Commands are String[] rows whose first field
 * names the action. Events, map regions, scene scripts and screens append them, and runCommand
 * sends each one to the map, shop, battle, party or resource cache. switchState moves between the
 * five states, and enterMap loads a map and queues its scripts. saveGame and loadGame use one
 * field sequence, so they must change together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Heart of the game, driven by GameCanvas every frame.
 * Holds the states chosen by index (0 StateManager, 1 InventoryScreen,
 * 2 ShopScreen, 3 BattleScene, 4 TileMap), the party, the dialog box
 * and the command queue that scripts, screens and actors push into.
 */
public final class MainGame {
    private GameCanvas canvas;
    private GameState[] states;
    /**
     * Starts at -1 so the constructor's first switchState has no previous state to deactivate.
     */
    private int stateIndex = -1;
    /**
     * Queue of String[] rows. Rows run from the front, new scripts join the back, and "if"
     * discards rows from the front.
     */
    private Vector commands = new Vector();
    /**
     * Actors taken off the map by "hide", kept so "show" can put the same object back. Cleared
     * whenever a map is entered, so they never carry over to another map.
     */
    private Vector hiddenActors = new Vector();
    private ConditionEvaluator evaluator;
    private ShopScreen shop;
    private BattleScene battle;

    public MessageBox dialogBox;
    public Vector activePlayers = new Vector();
    public TileMap sceneMap;
    public int money;
    public int tickCounter;          // choice picked in the last dialog
    public int battleResult;
    public int randomResult;
    public int doubleExp;            // 1: the game chosen with double experience
    public boolean verified;         // SMS payment, unpaid here
    public int verifyCount;
    public int expMultiplier;
    public int canFlee;              // 1 allows fleeing
    public int fightOriginY;         // 1 offers the rescue
    public int blackDepth;           // commands run only while this is 0
    public int fadeDepth;
    public boolean maskEnabled;
    public String playerSpriteName = "sprite_0";
    public String animationName = "4*2*2";
    public byte playerSpeed = 2;     // index into Resources.shiftTable

    public MainGame(GameCanvas canvas) {
        this.canvas = canvas;
        dialogBox = new MessageBox(this);
        evaluator = new ConditionEvaluator(this);
        sceneMap = new TileMap(this);
        shop = new ShopScreen(this);
        battle = new BattleScene(this);
        // The array order fixes the indices that switchState and "stage" use. shop and battle are
        // also kept in fields so runCommand can fill them before switching to them.
        states = new GameState[]{new StateManager(this), new InventoryScreen(this), shop, battle, sceneMap};

        // Animations are registered under these names before any data loads, so actor records and
        // "anim" commands can name them.
        String[] animations = {"1*1*1", "1*1*2", "4*1*1", "4*2*2", "4*2*3"};
        for (int i = 0; i < animations.length; i++) {
            ResourceCache.putAnimation(animations[i], new Animation(animations[i]));
        }
        // Scene actor records and the "script" command look movers up by these names.
        ResourceCache.putMover("manual", new PlayerControl(this));
        ResourceCache.putMover("script", new CommandScriptRunner(this));
        ResourceCache.putMover("wander", new WanderBehavior(this));
        ResourceCache.putMover("stand", new Mover(this));

        ResourceCache.loadSpriteSized("/other/6.png", "ascii", 8, 16);
        ResourceCache.loadSpriteScaled("/other/7.png", "statenum", 11);
        ResourceCache.loadSpriteScaled("/other/8.png", "flag", 3);
        ResourceCache.loadSpriteScaled("/other/9.png", "border", 4);
        ResourceCache.loadSpriteScaled("/other/10.png", "otherborder", 4);
        ResourceCache.loadSpriteScaled("/other/12.png", "star", 3);
        ResourceCache.loadSpriteScaled("/other/13.png", "charface", 4);
        ResourceCache.loadSprite("/other/14.png", "statebar");
        ResourceCache.loadSpriteScaled("/other/15.png", "goodsnum", 9);
        ResourceCache.loadSpriteSized("/other/16.png", "itemicon", 16, 16);

        // The three loaders read data.bin one after another from one stream, so they must run in
        // the order the file holds its sections: actors, items, events.
        Util.openResource("/data.bin", -1);
        ResourceCache.loadActorDefs(Util.dataStream);
        ResourceCache.loadItemDefs(Util.dataStream);
        ResourceCache.loadEvents(Util.dataStream);
        Util.closeResource();

        // The double-experience choice starts from the value stored under "last".
        doubleExp = Util.loadInt("last");
        switchState(0, 0);
    }

    public final void update() {
        dialogBox.update();
        // A command may push more rows; they join the back and run in this same call as long as
        // blackDepth stays 0.
        while (blackDepth == 0 && commands.size() > 0) {
            String[] command = (String[]) commands.elementAt(0);
            // The row leaves the queue before it runs, so "reset" and "if" act only on the rows
            // after it.
            commands.removeElementAt(0);
            runCommand(command);
        }
        // the map stands still while a dialog shows
        if (stateIndex != 4 || dialogBox.isIdle()) {
            states[stateIndex].update();
        }
    }

    public final void render(Graphics g) {
        states[stateIndex].render(g);
        // Drawn after the state so the dialog sits on top.
        dialogBox.render(g);
    }

    public final void switchState(int state, int index) {
        if (stateIndex >= 0) {
            // The outgoing state is told with its own stored index, not the new one.
            states[stateIndex].setActive(false, states[stateIndex].index);
        }
        stateIndex = state;
        states[state].index = index;
        states[state].setActive(true, index);
        KeyState.clearKeys();   // the key that made the change is not the new state's
    }

    /** Queues one command; true drops what was pending first. */
    public final void pushCommands(String[] command, boolean clear) {
        // With clear set, the pending rows are dropped first, including rows queued earlier in the
        // same frame that have not run yet.
        if (clear) {
            commands.removeAllElements();
        }
        commands.addElement(command);
    }

    /** Queues a script, rows of String[]; true drops what was pending first. */
    public final void pushCommands(Object[] script, boolean clear) {
        if (clear) {
            commands.removeAllElements();
        }
        // A null script queues nothing. Rows keep their order.
        for (int i = 0; script != null && i < script.length; i++) {
            commands.addElement(script[i]);
        }
    }

    private void runCommand(String[] c) {
        String name = c[0];
        // Numeric fields go through Integer.parseInt, so a non-numeric field throws
        // NumberFormatException out of update.
        if (name.equals("stage")) {
            switchState(Integer.parseInt(c[1]), Integer.parseInt(c[2]));
        } else if (name.equals("trigger")) {
            // "trigger N" appends the event's rows to the back of the queue, after anything
            // already pending.
            pushCommands(ResourceCache.takeEvent(Integer.parseInt(c[1])), false);
        } else if (name.equals("reset")) {
            // Dropping the queue first keeps rows pushed before "reset" from running afterwards. A
            // failing config load is ignored, and the canvas still releases its resources.
            commands.removeAllElements();
            try {
                GameConfig.loadConfig();   // as at the start: the title marks its entries anew
            } catch (Exception e) {
            }
            canvas.releaseResources();
        } else if (name.equals("map")) {
            enterMap(Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]), Integer.parseInt(c[4]));
        } else if (name.equals("talk")) {
            showDialog(Integer.parseInt(c[1]), c[2], null, false);
        } else if (name.equals("ask")) {
            showDialog(Integer.parseInt(c[1]), c[2], c[3], false);
        } else if (name.equals("if")) {
            // "if COND N": when COND is false, the next N queued rows are dropped, stopping early
            // if the queue empties. For example, "if \"choice=0\" 1;trigger 2;" skips only
            // "trigger 2".
            if (!evaluator.evaluate(c[1])) {
                for (int i = Integer.parseInt(c[2]); i > 0 && commands.size() > 0; i--) {
                    commands.removeElementAt(0);
                }
            }
        } else if (name.equals("money")) {
            // The amount is added, so a negative field takes money away.
            money += Integer.parseInt(c[1]);
        } else if (name.equals("item")) {
            ResourceCache.addItem(Integer.parseInt(c[1]), Integer.parseInt(c[2]));
        } else if (name.equals("join")) {
            // Party order is join order. The fight command adds party members to the battle in
            // this order.
            activePlayers.addElement(new Fighter(Integer.parseInt(c[1]), false));
        } else if (name.equals("skill")) {
            learnSkill(Integer.parseInt(c[1]), true, Integer.parseInt(c[2]));
        } else if (name.equals("shop") || name.equals("sell")) {
            // "shop 1 2 3 5 6 7" opens buying with goodsIds {1,2,3,5,6,7}. A bare "sell" opens
            // selling with an empty goodsIds array.
            shop.buyMode = name.equals("shop");
            shop.goodsIds = new int[c.length - 1];
            for (int i = 1; i < c.length; i++) {
                shop.goodsIds[i - 1] = Integer.parseInt(c[i]);
            }
            switchState(2, 0);
        } else if (name.equals("music")) {
            SoundPlayer.getInstance().play(c[1], -1);
        } else if (name.equals("random")) {
            // "random N" stores Util.randomInt(N) for conditions such as "random=0" to read.
            randomResult = Util.randomInt(Integer.parseInt(c[1]));
        } else if (name.equals("exp")) {
            expMultiplier = Integer.parseInt(c[1]);
        } else if (name.equals("scroll")) {
            // The first two fields are multiplied by 16 before beginScroll gets them; the third is
            // passed as is.
            sceneMap.beginScroll(Integer.parseInt(c[1]) * 16, Integer.parseInt(c[2]) * 16, Integer.parseInt(c[3]));
        } else if (name.equals("tile")) {
            // Fields are layer, x, y and new value, in that order.
            sceneMap.setTile(Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]), Integer.parseInt(c[4]));
        } else if (name.equals("hero")) {
            // The name is kept so it can be reused beyond this call.
            playerSpriteName = "sprite_" + c[1];
            sceneMap.setPlayerSprite(playerSpriteName);
        } else if (name.equals("place")) {
            sceneMap.getActor(Integer.parseInt(c[1])).place(Integer.parseInt(c[2]), Integer.parseInt(c[3]), (byte) Integer.parseInt(c[4]));
        } else if (name.equals("back")) {
            sceneMap.getActor(0).stepBack();
        } else if (name.equals("script")) {
            Actor actor = sceneMap.getActor(Integer.parseInt(c[1]));
            // "cspeed 3,xmove 3,wait 14," becomes rows split at ',' with fields split at spaces,
            // and the actor is switched to the "script" mover so it plays them.
            actor.setScript(new RingBuffer(Util.splitTable(c[2], ',', ' ')));  // rows end with ','
            actor.setController(ResourceCache.getMover("script"));
        } else if (name.equals("anim")) {
            sceneMap.getActor(Integer.parseInt(c[1])).setRenderer(ResourceCache.getAnimation(c[2]));
        } else if (name.equals("hide")) {
            Actor actor = sceneMap.getActor(Integer.parseInt(c[1]));
            if (actor != null) {
                hiddenActors.addElement(actor);
                // The actor is removed from the map by its kind; the object stays in hiddenActors.
                sceneMap.removeActor(actor.kind);
            }
        } else if (name.equals("show")) {
            for (int i = 0; i < hiddenActors.size(); i++) {
                Actor actor = (Actor) hiddenActors.elementAt(i);
                // Only the first hidden actor of that kind comes back, at the tile and facing it
                // had when hidden.
                if (actor.kind == Integer.parseInt(c[1])) {
                    hiddenActors.removeElementAt(i);
                    sceneMap.addActor(actor);
                    actor.place(actor.tileX, actor.tileY, actor.facing);
                    break;
                }
            }
        } else if (name.equals("freeze")) {
            // "freeze 0" lets every actor update again; any other value stops them.
            sceneMap.setAllUpdating(c[1].equals("0"));
        } else if (name.equals("before")) {
            battle.pendingMessages.add(c[1]);
        } else if (name.equals("after")) {
            battle.notices.add(c[1]);
        } else if (name.equals("fight")) {
            // "fight F O B N id1..idN": F sets canFlee, O sets fightOriginY, B picks background
            // "back_B", N foes follow. "fight 0 0 21 1 11" is one foe of actor id 11 that cannot
            // be fled.
            canFlee = Integer.parseInt(c[1]);
            fightOriginY = Integer.parseInt(c[2]);
            battle.backgroundName = "back_" + c[3];
            // Party members are added before the foes, so the party takes the first unit slots.
            for (int i = 0; i < activePlayers.size(); i++) {
                battle.addUnit((Fighter) activePlayers.elementAt(i));
            }
            // Foe ids start at the sixth field; a count larger than the ids given throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < Integer.parseInt(c[4]); i++) {
                battle.addUnit(new Fighter(Integer.parseInt(c[5 + i]), true));
            }
            switchState(3, 0);
        }
    }

    private void enterMap(int id, int x, int y, int dir) {
        canvas.setLoading(true, 1);
        // Actors hidden on the previous map are forgotten here.
        hiddenActors.removeAllElements();
        Util.openResource("/scene.bin", id);
        sceneMap.load(Util.dataStream, id, x, y, dir);
        // The map's scripts go behind anything already queued, then the map becomes the running
        // state.
        pushCommands(sceneMap.scripts, false);
        switchState(4, 0);
        canvas.setLoading(false, 0);
    }

    /** Shows a dialog; who indexes GameConfig.speakerNames, -1 for no speaker. */
    public final void showDialog(int who, String text, String choices, boolean fullBox) {
        dialogBox.show(who < 0 ? null : GameConfig.speakerNames[who], text, choices, fullBox);
    }

    /** Pushes the script of the region at this tile; false when there is none. */
    public final boolean runRegion(int x, int y) {
        Object[] script = sceneMap.findRegion(x, y);
        if (script == null) {
            return false;
        }
        pushCommands(script, false);
        return true;
    }

    public final void checkEncounter() {
        sceneMap.updateSpawns();
    }

    public final void onPlayerPlaced() {
        KeyState.clearKeys();
    }

    /** The player walked into the actor of this kind: it faces dir and its args run. */
    public final void talkTo(int kind, int dir) {
        Actor actor = sceneMap.getActor(kind);
        if (actor != null) {
            actor.startTalk(dir);
        }
    }

    /** A battle background to use instead of the map's spawn table one; 0: none. */
    public final int getBattleBackground() {
        // Always 0 here.
        return 0;
    }

    /** The party member with this actor id learns (true) or forgets the skill. */
    public final void learnSkill(int actorId, boolean learn, int skillId) {
        // For example, with codes {23,0,0} and learning 24: the backward scan ends with free at 1,
        // the lowest empty slot, so codes become {23,24,0}. A skill already present returns early,
        // so it is never stored twice, and forgetting zeroes its slot.
        for (int i = 0; i < activePlayers.size(); i++) {
            Fighter fighter = (Fighter) activePlayers.elementAt(i);
            if (fighter.actorId == actorId) {
                short[] codes = fighter.skillCodes;
                int free = -1;
                for (int j = codes.length - 1; j >= 0; j--) {
                    if (codes[j] == skillId) {
                        if (!learn) {
                            codes[j] = 0;
                        }
                        return;
                    }
                    if (codes[j] == 0) {
                        free = j;
                    }
                }
                // With no empty slot, the skill is not learned.
                if (learn && free >= 0) {
                    codes[free] = (short) skillId;
                }
            }
        }
    }

    public final boolean openUrl(String url) {
        return canvas.openUrl(url);
    }

    public final void quit() {
        canvas.stop();
    }

    /** Saves into the given stream, or into record store "record" + slot when it is null. */
    public final String saveGame(int slot, DataOutputStream out) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // With a caller's stream, bytes stays unused and nothing reaches the record store.
            DataOutputStream data = out == null ? new DataOutputStream(bytes) : out;
            // loadGame reads these fields back in the same order: money, party size, each member's
            // id and state, events, owned items, map and player tile and facing, elapsed time,
            // doubleExp, expMultiplier.
            data.writeInt(money);
            data.writeInt(activePlayers.size());
            for (int i = 0; i < activePlayers.size(); i++) {
                Fighter fighter = (Fighter) activePlayers.elementAt(i);
                data.writeInt(fighter.actorId);
                fighter.writeState(data);
            }
            ResourceCache.saveEvents(data, false);
            ResourceCache.saveOwned(data);
            Actor player = sceneMap.getActor(0);
            data.writeInt(sceneMap.stageId);
            data.writeShort(player.tileX);
            data.writeShort(player.tileY);
            data.writeByte(player.facing);
            data.writeLong(Util.getElapsed());
            data.writeInt(doubleExp);
            data.writeInt(expMultiplier);
            // A record store refusal gives the same failure text as an exception.
            if (out == null && !Util.saveStore("record" + slot, bytes.toByteArray(), bytes.size())) {
                return "\u5B58\u6863\u5931\u8D25";  // "存档失败" = "Save failed"
            }
            return null;
        } catch (Exception e) {
            return "\u5B58\u6863\u5931\u8D25";
        }
    }

    /** Loads from the given stream, or from record store "record" + slot when it is null. */
    public final String loadGame(int slot, DataInputStream in) {
        if (in == null) {
            byte[] record = Util.loadStore("record" + slot);
            if (record == null) {
                return "\u6CA1\u6709\u5B58\u6863";  // "没有存档" = "No saved game"
            }
            in = new DataInputStream(new ByteArrayInputStream(record));
        }
        try {
            // Money and the party are read into locals and assigned only after every read has
            // succeeded.
            int savedMoney = in.readInt();
            Vector party = new Vector();
            for (int i = in.readInt(); i > 0; i--) {
                Fighter fighter = new Fighter(in.readInt(), false);
                fighter.readState(in);
                party.addElement(fighter);
            }
            // Events, owned items and elapsed time are applied to their holders as soon as they
            // are read.
            ResourceCache.restoreEvents(in, false);
            ResourceCache.loadOwned(in, false);
            int map = in.readInt();
            int x = in.readShort();
            int y = in.readShort();
            int dir = in.readByte();
            Util.setElapsed(in.readLong());
            doubleExp = in.readInt();
            expMultiplier = in.readInt();
            money = savedMoney;
            activePlayers = party;
            // Rows pending from the game before the load are dropped so they cannot run on the
            // loaded map; enterMap then queues that map's scripts.
            commands.removeAllElements();
            enterMap(map, x, y, dir);
            return null;
        } catch (Exception e) {
            // Any read failure, including a short stream, returns this text instead of throwing.
            return "\u5B58\u6863\u4E0E\u6E38\u620F\u4E0D\u7B26";  // "存档与游戏不符" = "The save does not fit the game"
        }
    }
}
