/*
 * Keeps per-name tables of frame specs and uses them to advance and draw an actor's sprite
 * animation. Only a few fixed names fill the table; any other name leaves it empty, so advance and
 * draw do nothing. advance moves the actor's frame counter on a timer, looping or bouncing, and
 * draw adds that counter to the spec's base frame index.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Animation {

    /**
     * Each spec holds its two key values, a frame count, a base frame index and a bounce flag.
     */
    private Hashtable frames;
    public String name;

    public Animation(String name) {
        frames = new Hashtable();
        this.name = name;
        if (name.equals("1*1*1")) {
            addFrame(new short[]{0, 0, 1, 0, 0});
            addFrame(new short[]{1, 0, 1, 0, 0});
            addFrame(new short[]{2, 0, 1, 0, 0});
            addFrame(new short[]{3, 0, 1, 0, 0});
            addFrame(new short[]{0, 1, 1, 0, 0});
            addFrame(new short[]{1, 1, 1, 0, 0});
            addFrame(new short[]{2, 1, 1, 0, 0});
            addFrame(new short[]{3, 1, 1, 0, 0});
        } else if (name.equals("1*1*2")) {
            addFrame(new short[]{0, 0, 2, 0, 0});
            addFrame(new short[]{1, 0, 2, 0, 0});
            addFrame(new short[]{2, 0, 2, 0, 0});
            addFrame(new short[]{3, 0, 2, 0, 0});
            addFrame(new short[]{0, 1, 2, 0, 0});
            addFrame(new short[]{1, 1, 2, 0, 0});
            addFrame(new short[]{2, 1, 2, 0, 0});
            addFrame(new short[]{3, 1, 2, 0, 0});
        } else if (name.equals("4*1*1")) {
            addFrame(new short[]{0, 0, 1, 0, 0});
            addFrame(new short[]{1, 0, 1, 1, 0});
            addFrame(new short[]{2, 0, 1, 2, 0});
            addFrame(new short[]{3, 0, 1, 3, 0});
            addFrame(new short[]{0, 1, 1, 0, 0});
            addFrame(new short[]{1, 1, 1, 1, 0});
            addFrame(new short[]{2, 1, 1, 2, 0});
            addFrame(new short[]{3, 1, 1, 3, 0});
        } else if (name.equals("4*2*2")) {
            addFrame(new short[]{0, 0, 2, 0, 0});
            addFrame(new short[]{1, 0, 2, 2, 0});
            addFrame(new short[]{2, 0, 2, 4, 0});
            addFrame(new short[]{3, 0, 2, 6, 0});
            addFrame(new short[]{0, 1, 2, 0, 0});
            addFrame(new short[]{1, 1, 2, 2, 0});
            addFrame(new short[]{2, 1, 2, 4, 0});
            addFrame(new short[]{3, 1, 2, 6, 0});
        } else if (name.equals("4*2*3")) {
            addFrame(new short[]{0, 0, 1, 1, 0});
            addFrame(new short[]{1, 0, 1, 4, 0});
            addFrame(new short[]{2, 0, 1, 7, 0});
            addFrame(new short[]{3, 0, 1, 10, 0});
            addFrame(new short[]{0, 1, 3, 0, 1});
            addFrame(new short[]{1, 1, 3, 3, 1});
            addFrame(new short[]{2, 1, 3, 6, 1});
            addFrame(new short[]{3, 1, 3, 9, 1});
        }
    }

    private void addFrame(short[] spec) {
        // Example: {3, 1, 3, 9, 1} is stored under 3*100 + 1 = 301, so the second value must stay
        // below 100 to keep keys distinct.
        IntBox key = new IntBox(spec[0] * 100 + spec[1]);
        frames.put(key, spec);
    }

    public final void advance(Actor actor) {
        short[] spec;
        // One-frame specs, or an actor whose anim key has no spec, never change frame; otherwise
        // the frame moves only when animTick reaches frameDelay.
        if ((spec = (short[]) frames.get(actor.anim)) != null && spec[2] > 1 && ++actor.animTick >= actor.frameDelay) {
            actor.animTick = 0;
            actor.frame += actor.frameStep;
            // Bounce with 3 frames: 0,1,2, clamp at 2 and reverse, then 1,0; the early return
            // keeps the step at -1 until the counter is back at 0.
            if (spec[4] != 0) {
                if (actor.frame >= spec[2] - 1) {
                    actor.frame = (byte) (spec[2] - 1);
                    actor.frameStep = -1;
                }
                if (actor.frame > 0) {
                    return;
                }
                actor.frame = 0;
            } else if (actor.frame >= spec[2]) {
                actor.frame = 0;
            }
            actor.frameStep = 1;
        }
    }

    public final void draw(Graphics graphics, int x, int y, Actor actor) {
        short[] spec = (short[]) frames.get(actor.anim);
        SpriteImage sprite = ResourceCache.getSprite(actor.pictureName);
        if (spec != null && sprite != null) {
            // Centres the sprite on a 16-pixel cell and aligns its bottom with the cell's bottom:
            // a 32x48 sprite at (64, 64) is drawn at (56, 32).
            sprite.drawFrame(graphics, name.equals("1*1*1") ? actor.frameDelay - 1 : spec[3] + actor.frame,
                    x - (sprite.getWidth() - 16) / 2, y - sprite.getHeight() + 16);
        }
    }

}
