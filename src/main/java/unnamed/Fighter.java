/*
 * Holds one combatant's battle state and applies the numeric effects of attacks, skills, items and
 * equipment to it, recording each HP and MP change in hpChange and mpChange. Those fields drive
 * the display. startAnimation picks a phase, and updateAnimation is stepped once per frame to move
 * the offsets and the popup height textY. draw then renders the sprite and a damage or recovery
 * number from the same fields. writeState and readState save and restore the stats, skill codes,
 * equipment and knocked-out flag in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Fighter {

  public int pictureId;
  public String spriteName;
  public int actorId;
  public String name;

  //  Per stat: [0] base value, [1] flat modifier, [2] percent, [3] effective value
  public int[][] stats = new int[19][];

  //  Per stat buff/debuff:
  //  [0] 1 = flat change, otherwise percent
  //  [1] Change in %/#
  //  [2] Number of turns remaining
  public int[][] buffs = new int[19][3];
  /**
   * Has one slot per equipment kind, holding the equipped item's id or 0; equip indexes it by
   * item.kind - 10.
   */
  public short[] equipment = new short[5];
  public short[] skillCodes;
  public short[] drops;

  public int actionStep;
  public boolean isEnemy;
  public int level;
  public int unitIndex;
  public boolean visible = true;
  public boolean knockedOut;
  public boolean alive = true;
  public boolean dead;
  public int hpChange;
  public int mpChange;
  public int posX;
  public int posY;
  public int offsetX;
  public int offsetY;
  public int textY;
  public byte kind;

  /**
   * Horizontal offsets for phase 1, one per frame.
   */
  private static byte[] jumpFrames = {
    3, -2, 2, -1, 1, 0, 0, 0, 0
  };

  /**
   * Phase 2 offsets stored as (x, y) pairs, so the 14 bytes give 7 frames.
   */
  private static byte[] hopPath = {
    -1, -1, 1, -1, -1, 1, 1, -1, 0, 0, 0, 0, 0, 0
  };

  public int effectType = 0;
  public int effectX;
  public int effectY;
  public int placeIndex;
  /**
   * In phase 4 this is false while the HP number is shown and true once the MP number takes over.
   */
  private boolean effectStarted;
  public int animTick;
  /**
   * Popup heights assigned to textY for each frame of phase 4.
   */
  private static byte[] hitShake = {
    0, -7, -12, -13, -10, 0, -3, -5, -3, 0, 0, 0, 0, 0
  };

  private int phase;
  private int frame;

  private Fighter() {
  }

  public Fighter(int actorId, boolean enemy) {
    ActorDef def = ResourceCache.getActorDef(actorId);
    // def.stats[0] selects the sprite and [1] is the level. Entries from index 2 on become stats
    // 0, 1, 2 and onward.
    pictureId = def.stats[0];
    spriteName = "fighter_" + pictureId;
    isEnemy = enemy;
    level = def.stats[1];
    this.actorId = actorId;
    name = def.name;
    stats = new int[19][];
    for (int i = 2; i < def.stats.length; i++) {
      // Each stat row starts as {base, 0 flat, 100 percent, effective = base, 0}.
      stats[i - 2] = new int[]{def.stats[i], 0, 100, def.stats[i], 0};
    }
    if (!enemy) {
      int statValue = getStat(0, 0);
      int[] table = GameConfig.levelTables[this.actorId - 1];
      // Players take stat 1 from their level table at index (stat 0 - table[0]) * 8 + 1. For
      // example, table[0] = 1 and stat 0 = 3 read entry 17.
      setStat(1, 0, table[(statValue - table[0]) * 8 + 1], true);
    }
    if (def.skillCodes != null) {
      // Enemies get exactly the definition's skill list, while players get 24 slots with the
      // unused ones left at 0.
      skillCodes = enemy ? new short[def.skillCodes.length] : new short[24];
      for (int i = 0; i < def.skillCodes.length; i++) {
        skillCodes[i] = def.skillCodes[i];
      }
    }
    else {
      skillCodes = new short[24];
    }
    this.drops = def.drops;
  }

  /**
   * clear = true ends every buff at once. Otherwise each running buff loses one turn, stopping at
   * 0.
   */
  public final void updateBuffs(boolean clear) {
    for (int i = 0; i < buffs.length; i++) {
      if (clear) {
        buffs[i][2] = 0;
      }
      else if (buffs[i][2] > 0) {
        buffs[i][2]--;
      }
    }
  }

  public final int getStat(int stat, int index) {
    return stats[stat][index];
  }

  public final void setStat(int stat, int index, int value, boolean replace) {
    if (replace) {
      stats[stat][index] = value;
    }
    else {
      stats[stat][index] += value;
    }
  }

  /**
   * Field order must match readState exactly: 19 stat rows, skill codes, equipment, then the
   * knocked-out flag.
   */
  public final void writeState(DataOutputStream stream) {
    try {
      for (int i = 0; i < stats.length; i++) {
        Util.writeInts(stream, stats[i]);
      }
      Util.writeShorts(stream, skillCodes);
      Util.writeShorts(stream, equipment);
      stream.writeBoolean(knockedOut);
    }
    catch (Exception ex) {
      // I/O failures surface as an unchecked RuntimeException that carries no cause.
      throw new RuntimeException();
    }
  }

  public final void readState(DataInputStream stream) {
    try {
      for (int i = 0; i < stats.length; i++) {
        // Replaces each row with the array read from the stream instead of filling the existing
        // one.
        stats[i] = Util.readInts(stream);
      }
      skillCodes = Util.readShorts(stream);
      equipment = Util.readShorts(stream);
      knockedOut = stream.readBoolean();
    }
    catch (Exception ex) {
      throw new RuntimeException();
    }
  }

  public final void setPosition(int x, int y) {
    posX = x;
    posY = y;
    offsetX = 0;
    offsetY = 0;
    textY = 0;
  }

  //  Effective value with an active buff applied
  public final int getAdjustedStat(int stat) {
    int value = stats[stat][3];
    // A buff counts only while its turn counter is above zero. Example: effective 50 with a
    // percent buff of 20 gives 50 * 120 / 100 = 60, and a flat buff of -5 gives 45.
    if (buffs[stat][2] > 0) {
      if (buffs[stat][0] == 1) {
        value += buffs[stat][1];
      }
      else {
        value = value * (100 + buffs[stat][1]) / 100;
      }
    }
    return value;
  }

  /**
   * Phase 0 is idle, and phases 1 to 4 are the animations stepped by updateAnimation.
   */
  public final void startAnimation(int newPhase) {
    phase = newPhase;
    frame = 0;
    offsetX = 0;
    offsetY = 0;
    effectStarted = false;
  }

  public final void attackTarget(Fighter target, int power) {
    int dmg;
    // The HP change lands on this fighter, using the target's adjusted stat 6 against this
    // fighter's stat 8, times 12 * power / 10. Example: 20 against 5 with power 10 gives -(15 * 12
    // * 10 / 10) = -180. A result of zero or more is replaced by a small random negative value.
    if ((dmg = -((target.getAdjustedStat(6) - getAdjustedStat(8)) * 12 * power / 10)) > -1) {
      dmg = -(Util.randomInt(3) + 1);
    }
    int base = dmg;
    // Each of stats 14 to 17 flagged in the target's column 4 adds this fighter's effective value
    // of that stat as a percent of the base damage.
    for (int stat = 14; stat <= 17; stat++) {
      if (target.getStat(stat, 4) != 0) {
        dmg += base * getStat(stat, 3) / 100;
      }
    }
    // The new HP is clamped by Util.clamp against stat 2's effective value, and hpChange keeps the
    // difference actually applied for the popup.
    int newHp = Util.clamp(dmg + getStat(3, 0), getStat(2, 3));
    hpChange = newHp - getStat(3, 0);
    setStat(3, 0, newHp, true);
    mpChange = 0;
  }

  public final void applySkill(Fighter other, Item item) {
    short power;
    if ((power = item.effects[5]) != 0) {
      int delta;
      // When other is on the same side this is recovery: flat if effects[4] is 1, otherwise a
      // percent of this fighter's effective stat 2.
      if (other.isEnemy == isEnemy) {
        if (item.effects[4] == 1) {
          delta = power;
        }
        else {
          delta = getStat(2, 3) * power / 100;
        }
        // Skill kinds where (kind - 20) % 4 is above 1 also revive.
        if ((item.kind - 20) % 4 > 1) {
          knockedOut = false;
        }
      }
      else if (item.effects[4] == 1) {
        delta = -power;
      }
      else {
        // Percent-type damage from the other side sets other's adjusted stat 7 against this
        // fighter's adjusted stat 9, with a loss of at least 1. Example: 30 with power 100 against
        // 10 gives -((3600 - 1440) / 100) = -21.
        if ((delta = -((other.getAdjustedStat(7) * power * 120 / 100 - getAdjustedStat(9) * 144) / 100)) > -1) {
          delta = -1;
        }
        short extra;
        // effects[3], when set, names a stat whose effective value adds that percent to the
        // damage.
        if ((extra = item.effects[3]) != 0) {
          delta += delta * getStat(extra, 3) / 100;
        }
      }
      int newValue = Util.clamp(delta + getStat(3, 0), getStat(2, 3));
      hpChange = newValue - getStat(3, 0);
      setStat(3, 0, newValue, true);
    }
    else {
      hpChange = 0;
    }
    short mpPower;
    if ((mpPower = item.effects[7]) != 0) {
      int newValue;
      // MP uses effects[6] and [7] the same way, capped by stat 4's effective value.
      if (item.effects[6] == 1) {
        newValue = Util.clamp(getStat(5, 0) + mpPower, getStat(4, 3));
      }
      else {
        int base = getStat(4, 3);
        newValue = Util.clamp(getStat(5, 0) + base * mpPower / 100, base);
      }
      mpChange = newValue - getStat(5, 0);
      setStat(5, 0, newValue, true);
    }
    else {
      mpChange = 0;
    }
    // item.buffs holds groups of four: a stat index, then the type, amount and turns copied into
    // buffs[stat].
    for (int idx = 0; item.buffs != null && idx < item.buffs.length; idx += 4) {
      for (int j = 0; j < 3; j++) {
        buffs[item.buffs[idx]][j] = item.buffs[idx + j + 1];
      }
    }
    // A nonzero column 4 of stat 10 is refreshed to stat 10's adjusted value after the new buffs
    // are in place.
    if (getStat(10, 4) != 0) {
      setStat(10, 4, getAdjustedStat(10), true);
    }
  }

  /**
   * Follows the same pattern as applySkill without a second fighter, taking HP from effects[2] and
   * [3] and MP from [4] and [5].
   */
  public final void applyItem(Item item) {
    // Items whose kind % 4 is above 1 revive the fighter.
    if (item.kind % 4 > 1) {
      knockedOut = false;
    }
    short power;
    if ((power = item.effects[3]) != 0) {
      int newValue;
      if (item.effects[2] == 1) {
        newValue = Util.clamp(getStat(3, 0) + power, getStat(2, 3));
      }
      else {
        int base = getStat(2, 3);
        newValue = Util.clamp(getStat(3, 0) + base * power / 100, base);
      }
      hpChange = newValue - getStat(3, 0);
      setStat(3, 0, newValue, true);
    }
    else {
      hpChange = 0;
    }
    short mpPower;
    if ((mpPower = item.effects[5]) != 0) {
      int newValue;
      if (item.effects[4] == 1) {
        newValue = Util.clamp(getStat(5, 0) + mpPower, getStat(4, 3));
      }
      else {
        int base = getStat(4, 3);
        newValue = Util.clamp(getStat(5, 0) + base * mpPower / 100, base);
      }
      mpChange = newValue - getStat(5, 0);
      setStat(5, 0, newValue, true);
    }
    else {
      mpChange = 0;
    }
    for (int idx = 0; item.buffs != null && idx < item.buffs.length; idx += 4) {
      for (int j = 0; j < 3; j++) {
        buffs[item.buffs[idx]][j] = item.buffs[idx + j + 1];
      }
    }
    if (getStat(10, 4) != 0) {
      setStat(10, 4, getAdjustedStat(10), true);
    }
  }

  /**
   * apply = true equips into slot kind - 10, first unequipping whatever occupies it. false removes
   * the item, reversing every change with sign -1.
   */
  public final void equip(Item item, boolean apply) {
    int sign = -1;
    if (apply) {
      if (equipment[item.kind - 10] > 0) {
        equip(ResourceCache.getItemDef(equipment[item.kind - 10]), false);
      }
      sign = 1;
    }
    item.equipped += sign;
    // Adding or subtracting the id leaves the slot holding the equipped id, or 0 once this item is
    // removed from it.
    equipment[item.kind - 10] += sign * item.id;
    short[] params = item.effects;
    // Effects from index 3 are triples (stat, column, amount). After each one the effective value
    // is rebuilt as (base + flat) * percent / 100, e.g. (40 + 10) * 120 / 100 = 60.
    for (int idx = 3; params != null && idx < params.length; idx += 3) {
      setStat(params[idx], params[idx + 1], params[idx + 2] * sign, false);
      setStat(params[idx], 3, (getStat(params[idx], 0) + getStat(params[idx], 1)) * getStat(params[idx], 2) / 100, true);
    }
    // Lowered maxima can leave current HP or MP above them, so both are capped.
    if (getStat(3, 0) > getStat(2, 3)) {
      setStat(3, 0, getStat(2, 3), true);
    }
    if (getStat(5, 0) > getStat(4, 3)) {
      setStat(5, 0, getStat(4, 3), true);
    }
  }

  /**
   * Called once per frame. Returns true once the fighter is idle in phase 0, including the frame
   * on which an animation ends.
   */
  public final boolean updateAnimation() {
    switch (phase) {
      case 1:
        if (frame < jumpFrames.length) {
          offsetX = jumpFrames[frame];
          offsetY = 0;
          break;
        }
        else {
          startAnimation(0);
        }
        break;

      case 2:
        if (frame * 2 < hopPath.length) {
          offsetX = hopPath[frame * 2];
          offsetY = hopPath[frame * 2 + 1];
          break;
        }
        else {
          startAnimation(0);
        }
        break;

      case 3:
        // Phase 3 holds a fixed lunge for 10 frames, to the left and up for enemies and to the
        // right and down for players.
        if (frame < 10) {
          if (isEnemy) {
            offsetX = -20;
            offsetY = -10;
            break;
          }
          offsetX = 20;
          offsetY = 10;
          break;
        }
        else {
          startAnimation(0);
        }
        break;

      case 4:
        if (frame < hitShake.length) {
          // With no HP change, the HP pass is marked done so only the MP number appears.
          if (hpChange == 0 && frame == 0) {
            effectStarted = true;
          }
          textY = hitShake[frame];
          break;
        }
        // After the HP pass, a nonzero MP change restarts the popup for the MP number.
        if (!effectStarted && mpChange != 0) {
          effectStarted = true;
          frame = 0;
          break;
        }
        else {
          startAnimation(0);
        }
        break;
    }

    frame++;
    if (phase == 0) {
      return true;
    }
    return false;
  }

  public final void draw(Graphics graphics) {
    // Hidden enemies are skipped, but hidden players still draw.
    if (!visible && isEnemy) {
      return;
    }
    SpriteImage sprite;
    int spriteWidth = (sprite = ResourceCache.getSprite(spriteName)).getWidth();
    int spriteHeight = sprite.getHeight();
    if (effectType != 0) {
      int frameIdx;
      // effectType 1 steps frames by animTick. Players use frame 0 for ticks 0-1, 1 for ticks 2-3
      // and 2 after that; enemies use 0 up to tick 3, then 1.
      if (effectType == 1) {
        if (!isEnemy) {
          if (animTick > 3) {
            frameIdx = 2;
          }
          else if (animTick > 1) {
            frameIdx = 1;
          }
          else {
            frameIdx = 0;
          }
        }
        else if (animTick > 3) {
          frameIdx = 1;
        }
        else {
          frameIdx = 0;
        }
        animTick++;
      }
      else {
        frameIdx = isEnemy ? 0 : 1;
      }
      // Sprites are centred horizontally, with their bottom edge 6 pixels below the anchor point.
      sprite.drawFrame(graphics, frameIdx, effectX + offsetX - spriteWidth / 2, effectY + 6 + offsetY - spriteHeight);
    }
    else {
      // Knocked-out players draw frame 3 and show no number.
      if (!isEnemy && knockedOut) {
        sprite.drawFrame(graphics, 3, posX + offsetX - spriteWidth / 2, posY + 6 + offsetY - spriteHeight);
        return;
      }
      sprite.drawFrame(graphics, 0, posX + offsetX - spriteWidth / 2, posY + 6 + offsetY - spriteHeight);
    }
    // Resets the clip to the full 176 by 208 area before the number is drawn.
    graphics.setClip(0, 0, 176, 208);
    if (phase == 4 && (hpChange != 0 || mpChange != 0)) {
      // With effectStarted false the HP number is drawn in the add or subtract font chosen by its
      // sign; otherwise the MP number is drawn.
      if (!effectStarted) {
        SpriteImage numberSprite = ResourceCache.getSprite(hpChange > 0 ? "addhp" : "subhp");
        Util.drawNumberWithFont(hpChange, 1, numberSprite, graphics, posX, posY + textY - 10);
        return;
      }
      SpriteImage numberSprite = ResourceCache.getSprite(mpChange > 0 ? "addmp" : "submp");
      Util.drawNumberWithFont(mpChange, 1, numberSprite, graphics, posX, posY + textY - 10);
    }
  }
}
