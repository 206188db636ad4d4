/*
 * Runs a turn-based battle between party and enemy Fighters on a 176x208 screen. onActiveChange
 * loads sprites, places units and starts music, update advances one tick and render draws one
 * frame. Each round, update gives the turn to the living unit with the largest speed gauge.
 * Enemies choose through their skill script and players through a four-page ScrollableMenu. The
 * action's effect animation then plays frame by frame before damage, skills or items are applied.
 * Text queues (overlay messages, battle log, pending dialogs, notices) hold the turn loop until
 * drained, and finishBattle settles escape, victory rewards and level-ups, or defeat.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends GameState {

    /**
     * Visual effect set from frame values of the running animation and consumed by render: 1
     * shakes the status panel, 2 shakes the backdrop, 3 to 7 flash one area for a single frame,
     * and 8 and 9 toggle hideSprites and invertScreen. 0 means none.
     */
    private int stage;
    /**
     * Frames drawn since the stage was set. render increments it once per frame and setStage
     * resets it, so it indexes the shake offset tables.
     */
    private int step;
    /**
     * Item kinds offered by the item command, passed to ResourceCache.collectOwned.
     */
    private static final short[] battleItemKinds = {0, 1, 2, 3, 4, 5};
    /**
     * Sprite name of the battle backdrop, loaded from /effect.bin on activation and freed on
     * deactivation.
     */
    public String backgroundName;
    /**
     * Texts shown as dialogs once the battle log is empty. A non-empty queue at activation also
     * selects the alternative battle track.
     */
    public RingBuffer pendingMessages;
    /**
     * Dialog texts shown one per tick after a side is gone, before finishBattle runs.
     */
    public RingBuffer notices;
    /**
     * Every fighter in the battle, in the order added; a fighter's unitIndex is its position here.
     */
    private RingBuffer units;
    /**
     * Fighters per side that are neither knocked out nor fled. addUnit increments these and update
     * recounts them through each fighter's alive flag; zero on either side ends the turn loop.
     */
    private int playerCount;
    private int enemyCount;
    /**
     * Contents of the four menu pages: 0 top-level commands, 1 skills, 2 items, 3 targets.
     */
    private Vector commandEntries;
    private Vector skillEntries;
    private Vector itemEntries;
    private Vector targetEntries;
    private ScrollableMenu commandMenu;
    /**
     * Height of the status panel at the top of the screen; the battlefield starts below it.
     */
    private int panelHeight;
    /**
     * Slots are packed by side size c: the c slots for a side of c units start at index c*c - c,
     * two shorts each. For two enemies the second one (placeIndex 1) uses index 4 - 2 + 2 = 4,
     * giving (31, 139). Sides of one, two and three units use all twelve values.
     */
    private short[] enemyPositions;
    private short[] partyPositions;
    /**
     * Player whose command is being chosen, or the actor while selectTargets runs. setAction
     * clears it, so a non-null value with action 0 means the command menu is open.
     */
    private Fighter activeUnit;
    /**
     * Fighter whose turn it is. It stays set through the effect animation and is the source in
     * applyAttack, applySkill and applyItem.
     */
    private Fighter currentUnit;
    /**
     * Set when the party escapes. It comes with playerCount set to 0, so the turn loop stops and
     * finishBattle reports the escape.
     */
    private boolean fled;
    /**
     * Set once finishBattle has run so that it runs only once.
     */
    private boolean battleEnded;
    /**
     * 0 waiting for a command, 1 attack, 2 skill, 3 item, 4 effect finished and waiting for target
     * animations.
     */
    private int action;
    /**
     * Item definition id of the skill or item in use, 0 for attacks.
     */
    private int actionItem;
    /**
     * Short messages shown one at a time for ten ticks at the bottom of the screen; the turn loop
     * waits while one shows.
     */
    private RingBuffer messages;
    /**
     * Multi-line log shown four lines at a time; the turn loop waits until it is empty.
     */
    private RingBuffer battleLog;
    /**
     * Message taken from messages that is on screen now.
     */
    private String overlayText;
    /**
     * Fighters hit by the current action, in units order.
     */
    private Vector targets;
    /**
     * Result per target slot from selectTargets: 0 dodged, 1 normal hit, 2 critical by an enemy, 3
     * critical by a party member. Only four slots exist.
     */
    private int[] hitFlags;
    /**
     * Track that was playing before the battle, restored on deactivation.
     */
    private String savedMusic;
    /**
     * Remembered cursor positions, indexed by the player's position in host.activePlayers and by
     * menu page; rebuilt at each activation.
     */
    private int[][] commandHistory;
    /**
     * Seven (x, y) offsets for the status panel shake of stage 1.
     */
    private static byte[] panelOffsets;
    /**
     * Five (x, y) offsets for the backdrop shake of stage 2.
     */
    private static byte[] screenOffsets;
    /**
     * Current animation frame as five-byte records: sprite index into ResourceCache.effectNames,
     * frame, x offset, y offset and layer. Layer 1 is drawn under the fighters and layer 0 over
     * them.
     */
    private byte[] effectData;
    /**
     * Anchor selectors read from ResourceCache.getFrameWidth and getFrameHeight of the running
     * animation. render uses them to place records relative to the first target or at fixed screen
     * points.
     */
    private int effectType;
    private int effectLayer;
    /**
     * Ticks left for overlayText.
     */
    private int overlayTimer;
    /**
     * Counts update calls. setAction resets it, and cursors and markers blink from it.
     */
    private int frameTick;
    /**
     * Index of the next frame of the running animation.
     */
    private int effectStep;
    /**
     * True while the track chosen at activation should give way to the standard track once
     * pendingMessages is empty.
     */
    private boolean musicPlaying;
    private boolean hideSprites;
    private boolean invertScreen;
    /**
     * 0 manual commands, 1 auto attack on the first enemy, 2 auto flee. Toggled with keys 6 and 8
     * in update.
     */
    private int autoMode;
    /**
     * Progress through the revive offer shown when the whole party falls: 0 nothing shown, 1
     * explanation shown, 2 question shown.
     */
    private int rescueStage;
    /**
     * Side sizes captured at activation. Slot lookups use these, so positions do not shift as
     * counts drop during the fight.
     */
    private int enemyFormation;
    private int allyFormation;
    /**
     * Delay counter for attacks. It is set to 1 when an attack starts, the effect plays only once
     * it reaches 5, and it returns to 0 when the action ends.
     */
    public int hitCounter;
    /**
     * (x, y) of the four top-level command icons.
     */
    private static int[] menuLayout;
    public static int panelColor;
    public static int borderColor;
    /**
     * Names of effect sprites loaded by loadSkillAssets; they are freed before the next effect
     * loads.
     */
    private RingBuffer loadedImages;
    /**
     * Whether the current effect's sprites are loaded; reset whenever no effect runs.
     */
    private boolean effectLoaded;

    static {
        panelOffsets = new byte[]{-3, 2, 2, -2, -2, 0, 2, 1, -1, -1, 1, 1, 0, 0};
        screenOffsets = new byte[]{-2, -2, 2, -2, -2, 2, 2, -2, 0, 0};
        menuLayout = new int[]{118, 76, 137, 57, 137, 95, 156, 76};
        panelColor = 9530440;
        borderColor = 2821902;
    }

    public BattleScene(final MainGame mainGame) {
        super(mainGame);
        this.pendingMessages = new RingBuffer(20);
        this.notices = new RingBuffer(20);
        this.units = new RingBuffer(10);
        this.commandEntries = new Vector();
        this.skillEntries = new Vector();
        this.itemEntries = new Vector();
        this.targetEntries = new Vector();
        // One layout row per page, in the same order as the Vector array.
        this.commandMenu = new ScrollableMenu(new Vector[]{this.commandEntries, this.skillEntries, this.itemEntries, this.targetEntries}, new short[][]{{34, 4, 0, 1, 1, 4, 136}, {110, 4, 0, 1, 0, 62, 136}, {110, 4, 0, 1, 0, 62, 136}, {127, 3, 0, 1, 0, 45, 136}});
        this.panelHeight = 42;
        this.enemyPositions = new short[]{60, 133, 69, 116, 31, 139, 87, 119, 51, 126, 28, 149};
        this.partyPositions = new short[]{138, 180, 121, 195, 151, 170, 125, 185, 44, 178, 88, 159};
        this.messages = new RingBuffer(30);
        this.battleLog = new RingBuffer(20);
        this.targets = new Vector(4);
        this.hitFlags = new int[4];
        this.loadedImages = new RingBuffer(12);
        // Label order fixes the command index that updateCommand handles: 0 attack, 1 skill, 2
        // item, 3 flee.
        Util.fillItems(this.commandEntries, new String[]{"\u653b\u51fb", "\u9b54\u6cd5", "\u7269\u54c1", "\u9003\u8dd1"}, null, new int[]{3, 1, 2, -1});
        this.commandMenu.padding = 2;
    }

    /**
     * Called with true when the scene becomes active and false when it leaves. Sprite loading,
     * placement and the music choice all read units and pendingMessages, so fighters must be added
     * through addUnit before activation.
     */
    public final void onActiveChange(final boolean b) {
        if (b) {
            this.savedMusic = SoundPlayer.getInstance().currentFile;
            SoundPlayer.getInstance().stop();
        }
        if (b) {
            this.commandMenu.compact = true;
        }
        else {
            this.commandMenu.compact = false;
        }
        for (int i = 0; i < this.units.size; ++i) {
            final Fighter fighter = (Fighter)this.units.get(i);
            if (b) {
                // Enemies load at scale 2 and party members at scale 4 from the same archive.
                if (fighter.isEnemy) {
                    ResourceCache.loadSpriteScaled("/fighter.bin", fighter.spriteName, 2);
                }
                else {
                    ResourceCache.loadSpriteScaled("/fighter.bin", fighter.spriteName, 4);
                }
            }
            else {
                ResourceCache.removeSprite(fighter.spriteName);
            }
            System.gc();
        }
        if (b) {
            ResourceCache.loadSprite("/effect.bin", this.backgroundName);
        }
        else {
            ResourceCache.removeSprite(this.backgroundName);
            System.gc();
        }
        System.gc();
        if (b) {
            // Paired with the decrement in update once the battle has ended and all text is shown.
            ++this.host.blackDepth;
            // Four rows, one per active player position, with one entry per menu page.
            this.commandHistory = new int[4][4];
            this.setAction(0, 0);
            this.messages.clear();
            this.battleLog.clear();
            int n = 0;
            int n2 = 0;
            for (int j = 0; j < this.units.size; ++j) {
                final Fighter fighter2 = (Fighter)this.units.get(j);
                if (fighter2.isEnemy) {
                    // Slot start for this side's size, as described at enemyPositions. With three
                    // enemies, the third (n 2) lands at 9 - 3 + 4 = 10.
                    final int n3 = this.enemyCount * this.enemyCount - this.enemyCount + 2 * n;
                    fighter2.placeIndex = n++;
                    fighter2.setPosition(this.enemyPositions[n3], this.enemyPositions[n3 + 1]);
                    this.battleLog.add(new StringBuffer().append(fighter2.name).append("\u51fa\u73b0\u4e86").toString());
                }
                else {
                    final int n4 = this.playerCount * this.playerCount - this.playerCount + 2 * n2;
                    fighter2.placeIndex = n2++;
                    fighter2.setPosition(this.partyPositions[n4], this.partyPositions[n4 + 1]);
                }
                fighter2.updateBuffs(true);
                // Fills the speed gauge (stat 10, sub-slot 4) from the adjusted speed, so every
                // unit gets a turn in the first round.
                fighter2.setStat(10, 4, fighter2.getAdjustedStat(10), true);
            }
            this.battleLog.add("\u8fdb\u5165\u6218\u6597");
            this.hideSprites = false;
            this.invertScreen = false;
            // Side sizes are frozen here for slot lookups during the whole fight.
            this.enemyFormation = this.enemyCount;
            this.allyFormation = this.playerCount;
            this.autoMode = 0;
        }
        else {
            // The roster and counts are emptied, so the next battle starts from the fighters added
            // before its activation.
            this.pendingMessages.clear();
            this.notices.clear();
            this.units.clear();
            this.enemyCount = 0;
            this.playerCount = 0;
            this.fled = false;
            this.battleEnded = false;
        }
        System.gc();
        if (b) {
            // canFlee 1 plays one track and leaves musicPlaying false. Otherwise pending messages
            // choose a second track, and musicPlaying lets update switch to the standard one
            // later.
            if (this.host.canFlee == 1) {
                SoundPlayer.getInstance().play("2.mid", -1);
                this.musicPlaying = false;
            }
            else if (this.pendingMessages.size > 0) {
                SoundPlayer.getInstance().play("4.mid", -1);
                this.musicPlaying = true;
            }
            else {
                SoundPlayer.getInstance().play("1.mid", -1);
                this.musicPlaying = true;
            }
        }
        else if (this.savedMusic != null) {
            SoundPlayer.getInstance().play(this.savedMusic, -1);
        }
        else {
            SoundPlayer.getInstance().stop();
        }
    }

    /**
     * Entering any action closes the command menu by clearing activeUnit and restarts frameTick.
     */
    private void setAction(final int action, final int actionItem) {
        this.action = action;
        this.actionItem = actionItem;
        this.activeUnit = null;
        this.frameTick = 0;
    }

    private void setStage(final int stage) {
        this.stage = stage;
        this.step = 0;
    }

    /**
     * Registers a fighter before activation. unitIndex equals its position in units, which
     * selectTargets, pickTargetIndex and firstTargetIndex return and compare.
     */
    public final void addUnit(final Fighter fighter) {
        fighter.unitIndex = this.units.size;
        if (fighter.isEnemy) {
            ++this.enemyCount;
        }
        else {
            ++this.playerCount;
        }
        fighter.alive = true;
        fighter.dead = false;
        this.units.add(fighter);
    }

    /**
     * Rebuilds a list with the fighters of one side (isEnemy equal to the first flag) whose
     * knockedOut state equals the second flag, skipping fled fighters. Passing true as the second
     * flag lists knocked-out fighters for revive effects. Every listed fighter gets kind 0.
     */
    private void fillTargets(final Vector vector, final boolean b, final boolean b2) {
        vector.removeAllElements();
        for (int i = 0; i < this.units.size; ++i) {
            final Fighter fighter = (Fighter)this.units.get(i);
            if (fighter.isEnemy == b && fighter.knockedOut == b2 && !fighter.dead) {
                fighter.kind = 0;
                vector.addElement(fighter);
            }
        }
    }

    /**
     * Rolls a number below the side's count, then walks units counting down over living fighters
     * of that side. Example: with three enemies, a roll of 1 returns the second living enemy. It
     * throws if it runs out of fighters before the count reaches zero.
     */
    private int pickTargetIndex(final boolean b) {
        int n = Util.randomInt(b ? this.enemyCount : this.playerCount);
        for (int i = 0; i < this.units.size; ++i) {
            final Fighter fighter = (Fighter)this.units.get(i);
            if (fighter.isEnemy == b && !fighter.dead && !fighter.knockedOut) {
                if (n == 0) {
                    return fighter.unitIndex;
                }
                --n;
            }
        }
        throw new RuntimeException();
    }

    /**
     * Returns the first living fighter of a side in units order, used by auto attack; throws when
     * there is none.
     */
    private int firstTargetIndex(final boolean b) {
        for (int i = 0; i < this.units.size; ++i) {
            final Fighter fighter = (Fighter)this.units.get(i);
            if (fighter.isEnemy == b && !fighter.dead && !fighter.knockedOut) {
                return fighter.unitIndex;
            }
        }
        throw new RuntimeException();
    }

    /**
     * Runs once when a side is empty or the party fled. Host commands are queued first, then the
     * outcome goes to host.battleResult and battleLog.
     */
    private void finishBattle() {
        // This first command is queued on escape, on victory, or whenever fightOriginY is 0.
        if (this.fled || this.playerCount > 0 || this.host.fightOriginY == 0) {
            this.host.pushCommands(new String[]{"stage", String.valueOf(4), "0"}, true);
        }
        // Queued only when the party was wiped out without escaping.
        if (!this.fled && this.playerCount == 0) {
            this.host.pushCommands(new String[]{"stage", String.valueOf(0), String.valueOf(2)}, true);
        }
        if (this.fled) {
            this.host.battleResult = 0;
            this.battleLog.add("\u9003\u79bb\u6218\u6597");
            return;
        }
        if (this.playerCount > 0) {
            this.host.battleResult = 1;
            this.battleLog.add("\u654c\u4eba\u5168\u706d\uff0c\u6218\u6597\u80dc\u5229");
            SoundPlayer.getInstance().play("3.mid", 1);
            int exp = 0;
            int money = 0;
            final IntStack drops = new IntStack(20);
            for (int i = 0; i < this.units.size; ++i) {
                final Fighter fighter;
                // Knocked-out enemies still give experience, money and drops; only enemies that
                // fled (dead) give nothing.
                if ((fighter = (Fighter)this.units.get(i)).isEnemy && !fighter.dead) {
                    exp += fighter.getStat(1, 0);
                    money += fighter.getStat(18, 0);
                    // drop table holds pairs of item id and drop chance in percent
                    for (int j = 0; fighter.drops != null && j < fighter.drops.length; j += 2) {
                        if (Util.randomInt(100) < fighter.drops[j + 1]) {
                            drops.push(fighter.drops[j]);
                        }
                    }
                }
            }
            // Only a positive multiplier applies; 0 or a negative value leaves exp unchanged.
            if (this.host.expMultiplier > 0) {
                exp *= this.host.expMultiplier;
            }
            this.battleLog.add(new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c").append(exp).append("\u70b9").toString());
            for (int i = 0; i < this.units.size; ++i) {
                final Fighter fighter;
                if (!(fighter = (Fighter)this.units.get(i)).isEnemy) {
                    // At most one level is gained per battle, and leftover experience carries over
                    // through the modulo below.
                    final int nextLevel = fighter.getStat(0, 0) + 1;
                    final int[] table;
                    // table starts with the first level it covers, followed by 8 values per level
                    final int maxLevel = (table = GameConfig.levelTables[fighter.actorId - 1])[0] - 1 + (table.length - 1) / 8;
                    // At the cap no experience is added, but the level-up check below still runs
                    // on the experience already stored.
                    if (fighter.getStat(0, 0) < maxLevel) {
                        fighter.setStat(1, 4, exp, false);
                    }
                    // Sub-slot 4 of stat 1 holds stored experience and sub-slot 0 the amount
                    // needed for the next level.
                    if (fighter.getStat(1, 4) >= fighter.getStat(1, 0)) {
                        // Row for the new level. With table[0] 2 and nextLevel 3, row = 1 * 8 + 1
                        // = 9, so table[9] is the next requirement and table[10..16] give the
                        // seven stats.
                        final int row = (nextLevel - table[0]) * 8 + 1;
                        fighter.setStat(0, 0, nextLevel, true);
                        // The remainder is taken before the requirement is replaced, so it uses
                        // the old threshold.
                        fighter.setStat(1, 4, fighter.getStat(1, 4) % fighter.getStat(1, 0), true);
                        fighter.setStat(1, 0, table[row], true);
                        fighter.setStat(2, 0, table[row + 1], true);
                        fighter.setStat(4, 0, table[row + 2], true);
                        fighter.setStat(6, 0, table[row + 3], true);
                        fighter.setStat(7, 0, table[row + 4], true);
                        fighter.setStat(8, 0, table[row + 5], true);
                        fighter.setStat(9, 0, table[row + 6], true);
                        fighter.setStat(10, 0, table[row + 7], true);
                        // Recomputes entry 3 of every stat from index 2 on as (entry 0 + entry 1)
                        // * entry 2 / 100. For example, 100 + 20 at 110 gives 132.
                        for (int k = 2; k < fighter.stats.length; ++k) {
                            final int[] attribute;
                            (attribute = fighter.stats[k])[3] = (attribute[0] + attribute[1]) * attribute[2] / 100;
                        }
                        // Sets current HP (stat 3) and MP (stat 5) to the new maxima and clears
                        // knockedOut.
                        fighter.setStat(3, 0, fighter.getStat(2, 3), true);
                        fighter.setStat(5, 0, fighter.getStat(4, 3), true);
                        fighter.knockedOut = false;
                        this.battleLog.add(new StringBuffer().append(fighter.name).append("(\u7b49\u7ea7\u63d0\u5347").toString());
                        // Pairs of level and skill id; every skill listed for the new level is
                        // learned and logged.
                        final short[] unlocks = GameConfig.skillUnlocks[fighter.actorId];
                        final int level = fighter.getStat(0, 0);
                        for (int k = 0; k < unlocks.length; k += 2) {
                            if (unlocks[k] == level) {
                                final Item skill = ResourceCache.getItemDef(unlocks[k + 1]);
                                this.host.learnSkill(fighter.actorId, true, skill.id);
                                this.battleLog.add(new StringBuffer().append("\u4e60\u5f97(").append(skill.name).toString());
                            }
                        }
                    }
                }
            }
            this.host.money += money;
            this.battleLog.add(new StringBuffer().append("\u83b7\u5f97\u94f6\u5e01").append(money).append("\u679a").toString());
            for (int i = 0; i < drops.size; ++i) {
                final Item item = ResourceCache.getItemDef(drops.get(i));
                this.battleLog.add(new StringBuffer().append("\u83b7\u5f97(").append(item.name).toString());
                // Holding more than 8 of the item means the drop is only reported, not added.
                if (item.count > 8) {
                    this.battleLog.add("\u5df2\u8fbe\u8be5\u7269\u54c1\u4e0a\u9650");
                }
                else {
                    ResourceCache.addItem(item.id, 1);
                }
            }
        }
        else {
            this.host.battleResult = 0;
            this.battleLog.add("\u6211\u65b9\u5168\u706d\uff0c\u6218\u6597\u5931\u8d25");
        }
    }

    /**
     * Returns the position in host.activePlayers, which is the commandHistory row; -1 for fighters
     * not in the party.
     */
    private int indexOfUnit(final Fighter fighter) {
        for (int i = 0; i < this.host.activePlayers.size(); ++i) {
            if (this.host.activePlayers.elementAt(i) == fighter) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drives the command menu for activeUnit and runs only while the dialog box is idle. In manual
     * mode a handleInput result of 2 prepares the next page for the chosen entry; on the target
     * page it commits the action through selectTargets.
     */
    private void updateCommand() {
        if (this.host.dialogBox.isIdle()) {
            if (this.autoMode == 0) {
                if (this.commandMenu.depth == 0) {
                    // At the top level, keys 3, 0, 2 and 1 jump straight to commands 0 to 3. Keys
                    // are cleared so handleInput does not act on them again.
                    int index = -1;
                    if (KeyState.isKeyPressed(3)) {
                        index = 0;
                    }
                    if (KeyState.isKeyPressed(0)) {
                        index = 1;
                    }
                    if (KeyState.isKeyPressed(2)) {
                        index = 2;
                    }
                    if (KeyState.isKeyPressed(1)) {
                        index = 3;
                    }
                    if (index >= 0) {
                        KeyState.clearKeys();
                        this.commandMenu.setIndex(0, index);
                    }
                }
                final int handleInput = this.commandMenu.handleInput();
                final int depth = this.commandMenu.depth;
                final int pageOf = this.commandMenu.pageOf(depth);
                final int indexOfLevel = this.commandMenu.indexOfLevel(depth);
                final Object itemAt = this.commandMenu.itemAt(depth);
                // Kept in a local because flee and selectTargets clear the field, while the
                // history update below still needs the acting player.
                final Fighter activeUnit = this.activeUnit;
                switch (pageOf) {
                    case 0: {
                        if (handleInput == 2) {
                            switch (indexOfLevel) {
                                case 0: {
                                    this.fillTargets(this.targetEntries, true, false);
                                    break;
                                }
                                case 1: {
                                    // With no skills the menu gets pendingMoves 1 instead of a
                                    // list.
                                    if (this.activeUnit.skillCodes.length < 1) {
                                        this.commandMenu.pendingMoves = 1;
                                        break;
                                    }
                                    ResourceCache.collectItems(this.activeUnit.skillCodes, this.skillEntries, 3);
                                    for (int i = 0; i < this.skillEntries.size(); ++i) {
                                        final Item itemDef;
                                        // Skills costing more MP than the player has get page -1,
                                        // which the history code below turns into page 0.
                                        if ((itemDef = ResourceCache.getItemDef(((IntBox)this.skillEntries.elementAt(i)).value)).effects[2] > this.activeUnit.getStat(5, 0)) {
                                            itemDef.page = -1;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    ResourceCache.collectOwned(BattleScene.battleItemKinds, this.itemEntries, 3);
                                    break;
                                }
                                case 3: {
                                    if (this.host.canFlee == 1) {
                                        // Escape chance in percent is the adjusted stat 13.
                                        // Success zeroes playerCount, so the next update ends the
                                        // battle.
                                        if (Util.randomInt(100) < this.activeUnit.getAdjustedStat(13)) {
                                            this.fled = true;
                                            this.playerCount = 0;
                                        }
                                        else {
                                            this.messages.add("\u9003\u8dd1\u5931\u8d25");
                                        }
                                        this.activeUnit = null;
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 1:
                    case 2: {
                        if (handleInput == 2) {
                            final Item item = (Item)itemAt;
                            // Skill kinds are offset by 20 so both lists share one coding: 0 and 1
                            // living allies, 2 and 3 knocked-out allies, above 3 enemies. Odd
                            // kinds hit a whole side, which setSelected marks on the target page.
                            final int n = (pageOf == 1) ? (item.kind - 20) : item.kind;
                            this.fillTargets(this.targetEntries, n > 3, n == 2 || n == 3);
                            this.commandMenu.setSelected(this.commandMenu.depth + 1, item.kind % 2 > 0);
                            // An empty target list, such as no knocked-out ally for a revive, sets
                            // pendingMoves instead.
                            if (this.targetEntries.size() < 1) {
                                this.commandMenu.pendingMoves = 1;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (handleInput == 2) {
                            final int n2;
                            // The top-level index gives the action: 0 attack with the chosen
                            // fighter, 1 skill, 2 item (n2 + 1 gives action 2 or 3).
                            if ((n2 = this.commandMenu.indexOfLevel(0)) == 0) {
                                this.selectTargets(1, ((Fighter)itemAt).unitIndex, false, 0);
                            }
                            if (n2 > 0) {
                                final Item item2 = (Item)this.commandMenu.itemAt(depth - 1);
                                final int n3 = (n2 == 1) ? (item2.kind - 20) : item2.kind;
                                int n4 = ((Fighter)itemAt).unitIndex;
                                // Whole-side kinds replace the index: -1 means the actor's side
                                // for kinds 1 and 3, -2 the opposing side for kinds above 3.
                                if (n3 % 2 == 1) {
                                    n4 = ((n3 > 3) ? -2 : -1);
                                }
                                this.selectTargets(n2 + 1, n4, n3 == 2 || n3 == 3, item2.id);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                // After a confirm, the next page's cursor is restored from history only when the
                // same entry was confirmed last time. A different choice stores the new index and
                // starts the next page at 0.
                if (handleInput != 0) {
                    final int indexOfUnit = this.indexOfUnit(activeUnit);
                    if (handleInput == 2) {
                        // For entries that are not Items, the next page comes from the player's
                        // kind; for Items it comes from their page field. Negative values become
                        // 0.
                        byte b;
                        if (!(itemAt instanceof Item)) {
                            b = activeUnit.kind;
                        }
                        else {
                            b = ((Item)itemAt).page;
                        }
                        if (b < 0) {
                            b = 0;
                        }
                        if (this.commandHistory[indexOfUnit][pageOf] != indexOfLevel) {
                            this.commandHistory[indexOfUnit][pageOf] = indexOfLevel;
                            this.commandMenu.setIndex(b, 0);
                        }
                        else {
                            this.commandMenu.setIndex(b, this.commandHistory[indexOfUnit][b]);
                        }
                    }
                    if (handleInput == 3) {
                        this.commandHistory[indexOfUnit][pageOf] = indexOfLevel;
                    }
                }
            }
            else if (this.autoMode == 1) {
                // Auto attack always hits the first living enemy in units order.
                this.selectTargets(1, this.firstTargetIndex(true), false, 0);
            }
            else if (this.host.canFlee == 1) {
                if (Util.randomInt(100) < this.activeUnit.getAdjustedStat(13)) {
                    this.fled = true;
                    this.playerCount = 0;
                }
                else {
                    this.messages.add("\u9003\u8dd1\u5931\u8d25");
                }
                this.activeUnit = null;
            }
        }
    }

    /**
     * Enemy turn: flee roll, then the next step of the fighter's skill script, then selectTargets.
     */
    private void unitAct(final Fighter fighter) {
        // When canFlee is 1 the flee roll comes before the script; fled fighters are marked dead.
        if (this.host.canFlee == 1 && Util.randomInt(100) < fighter.getAdjustedStat(13)) {
            fighter.dead = true;
            this.messages.add(new StringBuffer().append(fighter.name).append("\u9003\u8d70\u4e86").toString());
            return;
        }
        short n;
        // negative script codes: -1 flees, any other skips ahead and picks one of the following entries at random
        if ((n = fighter.skillCodes[fighter.actionStep]) < 0) {
            if (n == -1) {
                fighter.dead = true;
                this.messages.add(new StringBuffer().append(fighter.name).append("\u9003\u8d70\u4e86").toString());
                return;
            }
            // Example: codes {-2, 5, 7, 0} at step 0 pick 5 or 7 at random and move the step to 2.
            // The increment below makes it 3, so the next turn uses 0.
            final int n2 = -n;
            final int n3 = fighter.actionStep + Util.randomInt(n2) + 1;
            fighter.actionStep += n2;
            n = fighter.skillCodes[n3];
        }
        int n5;
        // Code 0 attacks; any other code is a skill id.
        if (n == 0) {
            n5 = 1;
        }
        else {
            n5 = 2;
        }
        // Default target is a random living party member, kept as the fallback when MP is short.
        int n6 = this.pickTargetIndex(false);
        if (n5 == 2) {
            final Item itemDef;
            if ((itemDef = ResourceCache.getItemDef(n)).effects[2] <= fighter.getStat(5, 0)) {
                // Enemy skill kinds below 22 target the enemy side: even kinds a random enemy, odd
                // kinds all of them (-1, the actor's side). From 22 on, even kinds hit a random
                // party member and odd kinds the whole party (-2).
                if (itemDef.kind < 22) {
                    n6 = ((itemDef.kind % 2 == 0) ? this.pickTargetIndex(true) : -1);
                }
                else {
                    n6 = ((itemDef.kind % 2 == 0) ? this.pickTargetIndex(false) : -2);
                }
            }
            else {
                // Not enough MP: the fighter falls back to a plain attack on the party member
                // picked above.
                n5 = 1;
            }
        }
        fighter.actionStep = (fighter.actionStep + 1) % fighter.skillCodes.length;
        // selectTargets reads the actor from activeUnit, and its closing setAction clears it
        // again.
        this.activeUnit = fighter;
        this.selectTargets(n5, n6, false, n);
    }

    /**
     * Fills targets and rolls hits. n is a unitIndex, -1 for everyone on the actor's side or -2
     * for everyone on the other side. Only fighters whose knockedOut equals b and who have not
     * fled qualify. activeUnit must be set; the closing setAction clears it and starts the action.
     */
    private void selectTargets(final int action, final int n, final boolean b, final int itemId) {
        this.targets.removeAllElements();
        // Attacks pass id 0; skills and items queue their definition's name as an overlay message.
        final Item itemDef = ResourceCache.getItemDef(itemId);
        switch (action) {
            case 1: {
                break;
            }
            case 2: {
                this.messages.add(itemDef.name);
                break;
            }
            case 3: {
                this.messages.add(itemDef.name);
                break;
            }
        }
        for (int i = 0; i < this.units.size; ++i) {
            final Fighter fighter = (Fighter)this.units.get(i);
            if (((n == -1 && this.activeUnit.isEnemy == fighter.isEnemy) || (n == -2 && this.activeUnit.isEnemy != fighter.isEnemy) || n == fighter.unitIndex) && fighter.knockedOut == b && !fighter.dead) {
                this.targets.addElement(fighter);
                final int n2 = this.targets.size() - 1;
                // Attack roll per target: a roll from 0 to 99 at or below the target's stat 12
                // dodges, otherwise a roll below the attacker's stat 11 is critical. With stat 12
                // at 10, rolls 0 to 10 dodge.
                if (action == 1) {
                    if (Util.randomInt(100) > fighter.getAdjustedStat(12)) {
                        if (Util.randomInt(100) < this.activeUnit.getAdjustedStat(11)) {
                            this.hitFlags[n2] = (this.activeUnit.isEnemy ? 2 : 3);
                        }
                        else {
                            this.hitFlags[n2] = 1;
                        }
                    }
                    else {
                        this.hitFlags[n2] = 0;
                        fighter.startAnimation(3);
                    }
                }
                else {
                    this.hitFlags[n2] = 1;
                }
            }
        }
        this.activeUnit.effectType = action;
        int n3 = 0;
        // Attacks anchor the effect at the first target's slot: 25 left and 10 up for party
        // targets, 25 right and 10 down for enemy targets. Other actions use the actor's own slot,
        // shifted only for enemies.
        if (action == 1) {
            final Fighter fighter2 = (Fighter)this.targets.elementAt(0);
            if (this.activeUnit.isEnemy) {
                final int n4 = this.allyFormation * this.allyFormation - this.allyFormation + 2 * fighter2.placeIndex;
                this.activeUnit.effectX = this.partyPositions[n4] - 25;
                this.activeUnit.effectY = this.partyPositions[n4 + 1] - 10;
            }
            else {
                final int n5 = this.enemyFormation * this.enemyFormation - this.enemyFormation + 2 * fighter2.placeIndex;
                this.activeUnit.effectX = this.enemyPositions[n5] + 25;
                this.activeUnit.effectY = this.enemyPositions[n5 + 1] + 10;
            }
        }
        else if (this.activeUnit.isEnemy) {
            final int n6 = this.enemyFormation * this.enemyFormation - this.enemyFormation + 2 * this.activeUnit.placeIndex;
            this.activeUnit.effectX = this.enemyPositions[n6] + 25;
            this.activeUnit.effectY = this.enemyPositions[n6 + 1] + 10;
        }
        else {
            final int n7 = this.allyFormation * this.allyFormation - this.allyFormation + 2 * this.activeUnit.placeIndex;
            this.activeUnit.effectX = this.partyPositions[n7];
            this.activeUnit.effectY = this.partyPositions[n7 + 1];
        }
        this.setAction(action, itemId);
    }

    /**
     * Each tick handles only the first blocking stage it finds: overlay message, busy dialog,
     * pending dialog, battle log, finished battle, new turn, or the running action.
     */
    public final void update() {
        ++this.frameTick;
        // Auto modes can be toggled only while no log or pending dialog is showing.
        if (this.battleLog.size == 0 && this.pendingMessages.size == 0) {
            if (KeyState.isKeyPressed(6)) {
                KeyState.clearKeys();
                this.autoMode = ((this.autoMode == 0) ? 1 : 0);
            }
            if (KeyState.isKeyPressed(8)) {
                KeyState.clearKeys();
                this.autoMode = ((this.autoMode == 0) ? 2 : 0);
            }
        }
        // One overlay message per ten ticks; nothing else advances while one shows.
        if (this.messages.size > 0 && this.overlayTimer == 0) {
            this.overlayTimer = 10;
            this.overlayText = (String)this.messages.remove();
        }
        if (this.overlayTimer > 0) {
            if (--this.overlayTimer == 0) {
                this.overlayText = null;
            }
            return;
        }
        if (!this.host.dialogBox.isIdle()) {
            return;
        }
        // Pending dialogs wait until the log is empty and go out one per idle tick.
        if (this.battleLog.size == 0 && this.pendingMessages.size > 0) {
            this.host.showDialog(-1, (String)this.pendingMessages.remove(), null, false);
            return;
        }
        if (this.musicPlaying && this.pendingMessages.size == 0) {
            this.musicPlaying = false;
            SoundPlayer.getInstance().play("1.mid", -1);
        }
        // Key 4 drops four lines, one visible page, from the log.
        if (this.battleLog.size > 0) {
            if (KeyState.isKeyPressed(4)) {
                KeyState.clearKeys();
                for (int i = 0; i < 4 && this.battleLog.size > 0; ++i) {
                    this.battleLog.remove();
                }
            }
            return;
        }
        // Once the battle has ended and all text is shown, the tick only decrements
        // host.blackDepth.
        if (this.battleEnded && this.battleLog.size == 0) {
            --this.host.blackDepth;
            return;
        }
        // A new turn starts only when no command is open and no action runs.
        if (this.activeUnit == null && this.action == 0) {
            // alive records whether a fighter is counted in playerCount or enemyCount, so each
            // knockout or revival changes the count once. A revived party member has knockedOut
            // false and alive false, so it is counted again.
            for (int j = 0; j < this.units.size; ++j) {
                final Fighter fighter;
                if ((fighter = (Fighter)this.units.get(j)).alive && (fighter.knockedOut || fighter.dead)) {
                    fighter.alive = false;
                    if (fighter.isEnemy) {
                        fighter.visible = false;
                        --this.enemyCount;
                    }
                    else {
                        --this.playerCount;
                    }
                }
                if (!fighter.knockedOut && !fighter.alive && !fighter.dead) {
                    fighter.alive = true;
                    if (fighter.isEnemy) {
                        fighter.visible = true;
                        ++this.enemyCount;
                    }
                    else {
                        ++this.playerCount;
                    }
                }
            }
            if (this.playerCount > 0 && this.enemyCount > 0) {
                Fighter currentUnit;
                // Picks the living fighter with the largest speed gauge; ties go to the earlier
                // one. When every gauge is 0 the round is over: all gauges refill from adjusted
                // speed, buffs advance, and the search repeats. Zeroing the winner's gauge makes
                // each living fighter act once per round.
                while (true) {
                    currentUnit = (Fighter)this.units.get(0);
                    for (int k = 1; k < this.units.size; ++k) {
                        final Fighter fighter2;
                        if (!(fighter2 = (Fighter)this.units.get(k)).knockedOut && !fighter2.dead && (fighter2.getStat(10, 4) > currentUnit.getStat(10, 4) || currentUnit.knockedOut || currentUnit.dead)) {
                            currentUnit = fighter2;
                        }
                    }
                    if (currentUnit.getStat(10, 4) != 0) {
                        break;
                    }
                    for (int l = 0; l < this.units.size; ++l) {
                        final Fighter fighter3;
                        (fighter3 = (Fighter)this.units.get(l)).setStat(10, 4, fighter3.getAdjustedStat(10), true);
                        fighter3.updateBuffs(false);
                    }
                }
                currentUnit.setStat(10, 4, 0, true);
                // Enemies act at once; party members open the command menu with the cursor on
                // their last top-level choice.
                if (currentUnit.isEnemy) {
                    this.unitAct(currentUnit);
                }
                else {
                    this.activeUnit = currentUnit;
                    this.commandMenu.reset();
                    this.commandMenu.setIndex(0, this.commandHistory[this.indexOfUnit(this.activeUnit)][0]);
                }
                this.currentUnit = currentUnit;
                return;
            }
            // Revive offer when the whole party fell in a battle with fightOriginY 1 and the
            // config flag set. Each of the three stages shows a dialog and returns, so the next
            // stage runs after it closes.
            if (GameConfig.musicEnabled && this.playerCount == 0 && !this.fled && this.host.fightOriginY == 1) {
                if (this.rescueStage == 0) {
                    this.rescueStage = 1;
                    if (!GameConfig.developer.equals("")) {
                        this.host.showDialog(-1, "\u961f\u4f0d\u89d2\u8272\u5168\u4f53\u6b7b\u4ea1\u3002\u4f7f\u7528\u79d8\u836f\u53ef\u7acb\u5373\u590d\u6d3b\uff0c\u5e76\u4f53\u529b\u6cd5\u529b\u5168\u6ee1\u3002\u79d8\u836f\u4f7f\u7528\u8d392\u5143\uff0c\u901a\u8fc71\u67611\u5143\u77ed\u4fe1\u53d1\u9001\u3002", null, false);
                        return;
                    }
                    this.host.showDialog(-1, "\u961f\u4f0d\u89d2\u8272\u5168\u4f53\u6b7b\u4ea1\u3002\u4f7f\u7528\u79d8\u836f\u53ef\u7acb\u5373\u590d\u6d3b\uff0c\u5e76\u4f53\u529b\u6cd5\u529b\u5168\u6ee1\u3002\u79d8\u836f\u4f7f\u7528\u8d392\u5143\uff0c\u901a\u8fc71\u67612\u5143\u77ed\u4fe1\u53d1\u9001\u3002", null, false);
                    return;
                }
                else if (this.rescueStage == 1) {
                    this.rescueStage = 2;
                    this.host.showDialog(-1, "\u662f\u5426\u4f7f\u7528\uff1f", "\u4f7f\u7528|\u53d6\u6d88", false);
                    return;
                }
                else if (this.rescueStage == 2) {
                    this.rescueStage = 0;
                    // Only when host.tickCounter is 0 and Util.isValid accepts the two strings
                    // built from GameConfig does the first party member use item
                    // GameConfig.maxLevel on all knocked-out allies. Otherwise the code falls
                    // through to ending the battle.
                    if (this.host.tickCounter == 0) {
                        String gameUrl;
                        String gameTel;
                        if (!GameConfig.developer.equals("")) {
                            gameUrl = GameConfig.developer;
                            gameTel = GameConfig.publisher;
                        }
                        else {
                            gameUrl = GameConfig.homeUrl;
                            gameTel = GameConfig.contactEmail;
                        }
                        if (GameConfig.sfxEnabled) {
                            gameTel = new StringBuffer().append(gameTel).append(GameConfig.helpText).toString();
                        }
                        if (GameConfig.vibrationEnabled) {
                            gameTel = new StringBuffer().append(gameTel).append("I").append(GameConfig.endMessage).toString();
                        }
                        if (GameConfig.fullScreen) {
                            gameTel = new StringBuffer().append(gameTel).append("I1").toString();
                        }
                        if (Util.isValid(gameUrl, gameTel)) {
                            this.activeUnit = (Fighter)this.host.activePlayers.elementAt(0);
                            this.autoMode = 0;
                            this.selectTargets(3, -1, true, GameConfig.maxLevel);
                            return;
                        }
                    }
                }
            }
            // Notices show one per tick, then finishBattle runs once.
            if (!this.battleEnded) {
                if (this.notices.size > 0) {
                    this.host.showDialog(-1, (String)this.notices.remove(), null, false);
                    return;
                }
                this.battleEnded = true;
                this.finishBattle();
                this.currentUnit = null;
            }
            return;
        }
        short n2 = 0;
        boolean b = true;
        // Selects the animation id. Attacks use 1 for a dodge, 2 or 3 for an enemy's normal or
        // critical hit, and 5 or 6 for a party member's. Skills and items use effects[1] of their
        // definition, and 0 (actions 0 and 4) means no animation.
        switch (this.action) {
            case 0: {
                if (this.activeUnit != null) {
                    this.updateCommand();
                }
                break;
            }
            case 1: {
                if (this.hitCounter == 0) {
                    this.hitCounter = 1;
                    this.currentUnit.animTick = 0;
                }
                if (this.hitFlags[0] == 0) {
                    n2 = 1;
                    break;
                }
                final boolean b2 = this.hitFlags[0] < 2;
                if (this.currentUnit.isEnemy) {
                    if (b2) {
                        n2 = 2;
                        break;
                    }
                    n2 = 3;
                    break;
                }
                else {
                    if (b2) {
                        n2 = 5;
                        break;
                    }
                    n2 = 6;
                    break;
                }
            }
            case 2: {
                n2 = ResourceCache.getItemDef(this.actionItem).effects[1];
                break;
            }
            case 3: {
                n2 = ResourceCache.getItemDef(this.actionItem).effects[1];
                break;
            }
        }
        if (n2 != 0) {
            // Attacks wait until hitCounter reaches 5, four ticks after the attack starts. Each
            // later tick shows one frame, and after the last frame the action is applied and
            // action 4 begins.
            if (this.action != 1 || ++this.hitCounter >= 5) {
                if (this.effectStep >= ResourceCache.getFrameCount(n2)) {
                    switch (this.action) {
                        case 1: {
                            if (this.hitFlags[0] > 0) {
                                this.applyAttack();
                                break;
                            }
                            break;
                        }
                        case 2: {
                            this.applySkill();
                            break;
                        }
                        case 3: {
                            this.applyItem();
                            break;
                        }
                    }
                    this.currentUnit.effectType = 0;
                    this.setAction(4, 0);
                }
                else {
                    this.effectType = ResourceCache.getFrameWidth(n2);
                    this.effectLayer = ResourceCache.getFrameHeight(n2);
                    this.effectData = ResourceCache.getFrameData(n2, this.effectStep);
                    final int frameValue;
                    // Positive frame values start a screen stage; negative values start animation
                    // -value on every target.
                    if ((frameValue = ResourceCache.getFrameValue(n2, this.effectStep)) > 0) {
                        this.setStage(frameValue);
                    }
                    if (frameValue < 0) {
                        for (int n3 = 0; n3 < this.targets.size(); ++n3) {
                            ((Fighter)this.targets.elementAt(n3)).startAnimation(-frameValue);
                        }
                    }
                }
                // Sprites for the whole animation load once, right after the first frame is read,
                // freeing the previous effect's sprites.
                if (!this.effectLoaded) {
                    this.loadSkillAssets(n2);
                    this.effectLoaded = true;
                }
                // b stays false while the effect plays, so action 4 cannot finish in the same
                // tick.
                b = false;
                ++this.effectStep;
            }
        }
        else {
            this.effectLoaded = false;
            this.effectStep = 0;
        }
        // Every target animation must report done before action 4 can complete.
        for (int n4 = 0; n4 < this.targets.size(); ++n4) {
            if (!((Fighter)this.targets.elementAt(n4)).updateAnimation()) {
                b = false;
            }
        }
        // Resolution clears the shown HP and MP changes and marks targets with 0 HP as knocked out
        // and hidden. It then returns to action 0, so the next update starts a new turn.
        if (this.action == 4 && b) {
            for (int n5 = 0; n5 < this.targets.size(); ++n5) {
                final Fighter fighter4;
                (fighter4 = (Fighter)this.targets.elementAt(n5)).mpChange = 0;
                fighter4.hpChange = 0;
                if (fighter4.getStat(3, 0) == 0) {
                    fighter4.knockedOut = true;
                    fighter4.visible = false;
                    if (fighter4.isEnemy) {
                        this.messages.add(new StringBuffer().append(fighter4.name).append("\u88ab\u6d88\u706d\u4e86").toString());
                    }
                    else {
                        this.messages.add(new StringBuffer().append(fighter4.name).append("\u65e0\u6cd5\u6218\u6597").toString());
                    }
                }
            }
            this.setStage(0);
            this.setAction(0, 0);
            this.hitCounter = 0;
        }
    }

    /**
     * Only the first target receives the attack, with the actor and its hit flag.
     */
    private void applyAttack() {
        final Fighter fighter;
        (fighter = (Fighter)this.targets.elementAt(0)).attackTarget(this.currentUnit, this.hitFlags[0]);
        fighter.startAnimation(4);
    }

    /**
     * Every target receives the skill from currentUnit. The cost effects[2] is then passed negated
     * with the false flag, the same form used to add experience.
     */
    private void applySkill() {
        final Item itemDef = ResourceCache.getItemDef(this.actionItem);
        for (int i = 0; i < this.targets.size(); ++i) {
            final Fighter fighter;
            (fighter = (Fighter)this.targets.elementAt(i)).applySkill(this.currentUnit, itemDef);
            fighter.startAnimation(4);
        }
        this.currentUnit.setStat(5, 0, -itemDef.effects[2], false);
    }

    /**
     * Every target receives the item, then one copy is removed from the inventory.
     */
    private void applyItem() {
        final Item itemDef = ResourceCache.getItemDef(this.actionItem);
        for (int i = 0; i < this.targets.size(); ++i) {
            final Fighter fighter;
            (fighter = (Fighter)this.targets.elementAt(i)).applyItem(itemDef);
            fighter.startAnimation(4);
        }
        ResourceCache.addItem(itemDef.id, -1);
    }

    /**
     * Top panel with one 60-pixel column per active player: face, two gauges, and a highlight
     * behind the fighter whose turn it is. Only the background and borders use the offset (n, n2);
     * faces and gauges stay at fixed coordinates.
     */
    private void drawStatusBar(final Graphics graphics, final int n, final int n2) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(BattleScene.panelColor);
        graphics.fillRect(n, n2, 176, this.panelHeight);
        final SpriteImage sprite = ResourceCache.getSprite("charface");
        final SpriteImage sprite2 = ResourceCache.getSprite("statebar");
        final SpriteImage sprite3 = ResourceCache.getSprite("flag");
        for (int i = 0; i < this.host.activePlayers.size(); ++i) {
            final int n3 = 6 + i * 60;
            final Fighter fighter;
            if ((fighter = (Fighter)this.host.activePlayers.elementAt(i)) == this.currentUnit) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(12749155);
                graphics.fillRect(n3, -1, 37, 42);
            }
            sprite.drawFrame(graphics, fighter.pictureId, n3 - 1, 0);
            graphics.setClip(0, 0, 176, 208);
            // Gauges start 40 pixels right of the column, past the 37-pixel face. The first is
            // drawn with true and the second with false.
            final int n4 = n3 + 37 + 3;
            sprite3.drawFrame(graphics, 0, n4, 3);
            sprite3.drawFrame(graphics, 1, n4 + 10, 3);
            sprite2.draw(graphics, n4, 11);
            sprite2.draw(graphics, n4 + 10, 11);
            graphics.setClip(0, 0, 176, 208);
            Util.drawBarSimple(fighter, true, graphics, n4 + 2, 12, 5, 25);
            Util.drawBarSimple(fighter, false, graphics, n4 + 12, 12, 5, 25);
        }
        graphics.setColor(0);
        graphics.drawRect(n, n2, 175, this.panelHeight - 1);
        graphics.setColor(12427520);
        graphics.drawRect(n + 1, n2 + 1, 173, this.panelHeight - 3);
        graphics.setColor(2690304);
        graphics.drawRect(n + 2, n2 + 2, 171, this.panelHeight - 5);
        final SpriteImage sprite4;
        (sprite4 = ResourceCache.getSprite("barborder")).drawFrame(graphics, 0, n + 3, n2 + 3);
        // The second ornament is mirrored against the right edge using half the sprite's width.
        sprite4.drawFrame(graphics, 1, n + 176 - sprite4.getWidth() / 2 - 8, n2 + 3);
    }

    /**
     * Draws one frame and increments step, so stage animations advance once per drawn frame.
     * Stages 8 and 9 toggle at once and reset.
     */
    public final void render(final Graphics graphics) {
        if (this.stage == 8) {
            this.hideSprites = !this.hideSprites;
            this.setStage(0);
        }
        if (this.stage == 9) {
            this.invertScreen = !this.invertScreen;
            this.setStage(0);
        }
        graphics.setClip(0, 0, 176, 208);
        if (this.invertScreen) {
            graphics.setColor(5921535);
        }
        else {
            graphics.setColor(0);
        }
        graphics.fillRect(0, 0, 176, 208);
        // The backdrop is hidden while hideSprites or invertScreen is set. Stage 2 shakes it
        // through screenOffsets and ends after five steps.
        if (!this.hideSprites && !this.invertScreen) {
            if (this.stage == 2) {
                if (this.step * 2 >= BattleScene.screenOffsets.length) {
                    this.setStage(0);
                }
                else {
                    final byte b = BattleScene.screenOffsets[this.step * 2];
                    final byte b2 = BattleScene.screenOffsets[this.step * 2 + 1];
                    ResourceCache.getSprite(this.backgroundName).draw(graphics, b, this.panelHeight + b2);
                }
            }
            if (this.stage != 2) {
                ResourceCache.getSprite(this.backgroundName).draw(graphics, 0, this.panelHeight);
            }
        }
        // Two passes: records of layer 1 draw before the fighters and those of layer 0 after,
        // covering them.
        for (int i = 1; i >= 0; --i) {
            if (this.action != 0) {
                for (int j = 0; this.effectData != null && j * 5 < this.effectData.length; ++j) {
                    if (this.effectData[j * 5 + 4] == i) {
                        final Fighter fighter = (Fighter)this.targets.elementAt(0);
                        final int n = j * 5;
                        final int n2 = this.effectData[n + 2];
                        final byte b3 = this.effectData[n + 3];
                        int n3;
                        int n4;
                        // With effectLayer 0, effectType 0 offsets from the first target's x and
                        // the vertical middle of its sprite, and any other type uses the point
                        // (86, 132). With another effectLayer, type 0 uses the target's position
                        // and any other type the battlefield centre (88, 42 + 166 / 2 = 125).
                        if (this.effectLayer == 0) {
                            final SpriteImage sprite = ResourceCache.getSprite(fighter.spriteName);
                            if (this.effectType == 0) {
                                n3 = n2 + fighter.posX;
                                n4 = b3 + (fighter.posY - sprite.getHeight() / 2);
                            }
                            else {
                                n3 = n2 + 86;
                                n4 = b3 + 132;
                            }
                        }
                        else if (this.effectType == 0) {
                            n3 = n2 + fighter.posX;
                            n4 = b3 + fighter.posY;
                        }
                        else {
                            n3 = n2 + 88;
                            n4 = b3 + (this.panelHeight + (208 - this.panelHeight) / 2);
                        }
                        final SpriteImage loadSprite;
                        if ((loadSprite = this.loadSprite(this.effectData[n])) != null) {
                            loadSprite.drawFrame(graphics, this.effectData[n + 1], n3, n4);
                        }
                    }
                }
            }
            if (i == 1) {
                for (int k = 0; k < this.units.size; ++k) {
                    final Fighter fighter2;
                    if ((fighter2 = (Fighter)this.units.get(k)).isEnemy) {
                        fighter2.draw(graphics);
                    }
                }
                // The party is drawn from last to first. The active player gets a marker above it
                // that changes frame every four ticks.
                for (int l = this.units.size - 1; l >= 0; --l) {
                    final Fighter fighter3;
                    if (!(fighter3 = (Fighter)this.units.get(l)).isEnemy) {
                        fighter3.draw(graphics);
                        if (fighter3 == this.activeUnit) {
                            final SpriteImage sprite2;
                            final int n5 = (sprite2 = ResourceCache.getSprite("self")).getWidth() / 2;
                            ResourceCache.getSprite("self").drawFrame(graphics, this.frameTick / 4 % 2, fighter3.posX + fighter3.offsetX - n5, fighter3.posY - 46);
                        }
                    }
                }
            }
        }
        // The stage 1 panel shake runs seven steps from panelOffsets.
        if (this.stage == 1) {
            if (this.step >= BattleScene.panelOffsets.length / 2) {
                this.setStage(0);
            }
            else {
                this.drawStatusBar(graphics, BattleScene.panelOffsets[this.step * 2], BattleScene.panelOffsets[this.step * 2 + 1]);
            }
        }
        if (this.stage != 1) {
            this.drawStatusBar(graphics, 0, 0);
        }
        graphics.setClip(0, 0, 176, 208);
        if (this.overlayText != null) {
            final SpriteImage sprite3 = ResourceCache.getSprite("otherborder");
            graphics.setColor(BattleScene.panelColor);
            graphics.fillRect(0, 186, 175, 21);
            graphics.setColor(2821902);
            Util.drawBox(graphics, sprite3, 0, 186, 175, 21);
            graphics.setColor(16777215);
            Util.drawText(this.overlayText, 168, 0, 1, graphics, (176 - Util.textWidth(this.overlayText)) / 2, 188);
        }
        if (this.battleLog.size > 0) {
            final SpriteImage sprite4 = ResourceCache.getSprite("otherborder");
            graphics.setColor(BattleScene.panelColor);
            graphics.fillRect(0, 132, 175, 75);
            graphics.setColor(BattleScene.borderColor);
            Util.drawBox(graphics, sprite4, 0, 132, 175, 75);
            graphics.setColor(16777215);
            // The log shows its first four lines with an indicator that bounces with frameTick.
            for (int n6 = 0; n6 < 4 && n6 < this.battleLog.size; ++n6) {
                Util.drawText((String)this.battleLog.get(n6), 166, 0, 1, graphics, 7, 134 + n6 * 18);
            }
            ResourceCache.getSprite("flag").drawFrame(graphics, 2, 83, 196 + this.frameTick % 4);
        }
        if (this.activeUnit != null) {
            this.commandMenu.paint(this, graphics);
        }
        // Stages 3 to 7 flash a solid colour for one frame: 3 and 4 over the battlefield, 5 to 7
        // over the status panel. The stage resets right after.
        boolean b4 = false;
        boolean b5 = false;
        int color = 0;
        switch (this.stage) {
            case 3: {
                b4 = true;
                b5 = false;
                color = 16711680;
                break;
            }
            case 4: {
                b4 = true;
                b5 = false;
                color = 16777215;
                break;
            }
            case 5: {
                b4 = true;
                b5 = true;
                color = 16711680;
                break;
            }
            case 6: {
                b4 = true;
                b5 = true;
                color = 15774750;
                break;
            }
            case 7: {
                b4 = true;
                b5 = true;
                color = 16777215;
                break;
            }
        }
        if (b4) {
            graphics.setColor(color);
            if (b5) {
                graphics.setClip(0, 0, 176, this.panelHeight);
            }
            else {
                graphics.setClip(0, this.panelHeight, 176, 208 - this.panelHeight);
            }
            graphics.fillRect(0, 0, 176, 208);
            graphics.setClip(0, 0, 176, 208);
            this.setStage(0);
        }
        ++this.step;
    }

    /**
     * Drawing hook for the command menu, called with a page level n. Level 0 draws the four
     * command icons at menuLayout: frames 0 to 3 for the highlighted one and 4 to 7 for the rest.
     * Skill and item pages draw a backdrop and the highlighted item's description. The target page
     * draws cursors over every target when a whole side is selected, otherwise over the
     * highlighted one.
     */
    public final boolean handleEvent(final Graphics graphics, final int n) {
        final int depth = this.commandMenu.depth;
        final int pageOf = this.commandMenu.pageOf(depth);
        if (n == 0) {
            ResourceCache.getSprite("fmp1").draw(graphics, 122, this.panelHeight);
            final SpriteImage sprite;
            SpriteImage sprite2 = sprite = ResourceCache.getSprite("fmp2");
            final int indexOfLevel = this.commandMenu.indexOfLevel(0);
            for (int i = 0; i < 4; ++i) {
                final int n2 = BattleScene.menuLayout[i * 2];
                final int n3 = BattleScene.menuLayout[i * 2 + 1];
                if (indexOfLevel == i) {
                    sprite2.drawFrame(graphics, i, n2, n3);
                }
                else {
                    sprite2.drawFrame(graphics, i + 4, n2, n3);
                }
            }
            return true;
        }
        if (pageOf == 1 || pageOf == 2) {
            ResourceCache.getSprite("fmp3").draw(graphics, 144, this.panelHeight + 72);
            graphics.setColor(5258538);
            graphics.fillRect(60, 136, 115, 72);
            ResourceCache.getSprite("fmp4").draw(graphics, 60, this.panelHeight + 89);
            ResourceCache.getSprite("fmp5").draw(graphics, 172, this.panelHeight + 89);
            ResourceCache.getSprite("fmp6").draw(graphics, 51, this.panelHeight + 89);
            final Item item;
            if ((item = (Item)this.commandMenu.itemAt(depth)) != null && item.desc != null) {
                final SpriteImage sprite3 = ResourceCache.getSprite("otherborder");
                graphics.setColor(BattleScene.panelColor);
                graphics.fillRect(0, this.panelHeight + 2, 135, 20);
                graphics.setColor(BattleScene.borderColor);
                Util.drawBox(graphics, sprite3, 0, this.panelHeight + 2, 135, 20);
                Util.drawText(item.desc, 128, 0, 1, graphics, 3, this.panelHeight + 3);
            }
            return false;
        }
        if (pageOf == 3) {
            final Fighter fighter;
            if ((fighter = (Fighter)this.commandMenu.itemAt(depth)) == null) {
                return false;
            }
            SpriteImage sprite5;
            SpriteImage sprite4 = sprite5 = (fighter.isEnemy ? ResourceCache.getSprite("cursor") : ResourceCache.getSprite("cursor1"));
            final int indexOfLevel2 = this.commandMenu.indexOfLevel(depth);
            for (int j = 0; j < this.targetEntries.size(); ++j) {
                final Fighter fighter2 = (Fighter)this.targetEntries.elementAt(j);
                if (this.commandMenu.isSelected(depth) || j == indexOfLevel2) {
                    final SpriteImage sprite6 = ResourceCache.getSprite(fighter2.spriteName);
                    // Cursors sit at the enemy's x or to the left of a party member, at the
                    // sprite's vertical middle.
                    final int n4 = fighter.isEnemy ? fighter2.posX : (fighter2.posX - sprite4.getWidth());
                    final int n5 = fighter2.posY - sprite6.getHeight() / 2;
                    sprite4.drawFrame(graphics, this.frameTick / 2 % 2, n4, n5);
                }
            }
            graphics.setClip(0, 0, 176, 208);
            if (fighter.isEnemy) {
                final boolean selected;
                final String s = (selected = this.commandMenu.isSelected(n)) ? "" : fighter.name;
                final Vector pageItems = this.commandMenu.pageItems(n);
                // Box and bar width is the width of a fixed label plus 6.
                final int n6 = Util.textWidth("\u5168\u4f53\u6cd5\u672f") + 6;
                // A whole-side choice stacks one bar per listed enemy upward, 5 pixels apart from
                // y 205. A single choice shows a name box and one bar. For 30 of 60 HP at width
                // 50, 25 pixels are filled.
                if (selected) {
                    for (int k = 0; k < pageItems.size(); ++k) {
                        final Fighter fighter3;
                        final int stat = (fighter3 = (Fighter)pageItems.elementAt(k)).getStat(2, 3);
                        final int stat2 = fighter3.getStat(3, 0);
                        drawBar(graphics, stat2 * n6 / stat, n6, 1, 205 - k * 5);
                    }
                }
                else {
                    sprite5 = ResourceCache.getSprite("otherborder");
                    graphics.setColor(BattleScene.panelColor);
                    graphics.fillRect(0, 181, n6, 21);
                    graphics.setColor(BattleScene.borderColor);
                    Util.drawBox(graphics, sprite5, 0, 181, n6, 21);
                    Util.drawText(s, 0, 0, 0, graphics, 0 + (n6 - Util.textWidth(s)) / 2, 183);
                    final int stat3 = fighter.getStat(2, 3);
                    final int stat4 = fighter.getStat(3, 0);
                    drawBar(graphics, stat4 * (n6 - 1) / stat3, n6 - 1, 1, 205);
                }
                graphics.setClip(0, 0, 176, 208);
            }
            return true;
        }
        return false;
    }

    /**
     * Draws an outlined bar n2 wide and two pixels high at (n3, n4) with the first n pixels
     * filled, so callers pass current * width / max.
     */
    private static void drawBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(3606022);
        graphics.drawRect(n3 - 1, n4 - 1, n2 + 1, 3);
        graphics.setColor(10032652);
        graphics.fillRect(n3, n4, n2, 2);
        graphics.setColor(15255650);
        graphics.fillRect(n3, n4, n, 2);
    }

    /**
     * Per-entry hook: the skills page prints the MP cost effects[2] near the entry's right edge,
     * and the items page shows a count badge (frame count - 1) when more than one is held.
     */
    public final void drawItem(final Graphics graphics, final int n, final Object o, int n2, int n3) {
        final int pageOf = this.commandMenu.pageOf(n);
        // Entry width less the scrollbar and a 6-pixel margin.
        final int n4 = this.commandMenu.itemWidth - this.commandMenu.scrollbarWidth - 6;
        if (pageOf == 1) {
            Util.drawNumber(((Item)o).effects[2], false, 2, graphics, n2 + n4, n3);
            return;
        }
        if (pageOf == 2) {
            final byte count;
            if ((count = ((Item)o).count) > 1) {
                ResourceCache.getSprite("goodsnum").drawFrame(graphics, count - 1, n2 + 8, n3 + 6);
                graphics.setClip(0, 0, 176, 208);
            }
        }
    }

    /**
     * True for levels 0 and below, and for the level the menu shows now.
     */
    public final boolean accepts(final int n) {
        return n <= 0 || this.commandMenu.depth == n;
    }

    /**
     * Returns the effect sprite for an index only if loadSkillAssets recorded it in loadedImages;
     * otherwise null, and render skips that record.
     */
    private SpriteImage loadSprite(final int n) {
        final String s = ResourceCache.effectNames[n];
        for (int i = 0; i < this.loadedImages.size; ++i) {
            if (((String)this.loadedImages.get(i)).equals(s)) {
                return ResourceCache.getSprite(s);
            }
        }
        return null;
    }

    /**
     * Frees every sprite recorded by loadSkillAssets and empties the list.
     */
    private void clearLoadedImages() {
        while (this.loadedImages.size > 0) {
            ResourceCache.removeSprite((String)this.loadedImages.remove());
        }
        System.gc();
    }

    /**
     * Scans every frame of animation n and loads each effect sprite not already cached, at the
     * scale from effectFlags. Only sprites loaded here are recorded, so names already in the cache
     * are neither reloaded nor listed in loadedImages.
     */
    private void loadSkillAssets(final int n) {
        this.clearLoadedImages();
        for (int frameCount = ResourceCache.getFrameCount(n), i = 0; i < frameCount; ++i) {
            final byte[] frameData;
            if ((frameData = ResourceCache.getFrameData(n, i)) != null) {
                for (int j = 0; j < frameData.length; j += 5) {
                    String s;
                    if (ResourceCache.getSprite(s = ResourceCache.effectNames[frameData[j]]) == null) {
                        ResourceCache.loadSpriteScaled("/effect.bin", s, ResourceCache.effectFlags[frameData[j]]);
                        System.gc();
                        this.loadedImages.add(s);
                    }
                }
            }
        }
    }
}
