package unnamed;

public final class WanderBehavior extends Mover {
   public WanderBehavior(MainGame game) {
      super(game);
   }

   /**
    * A walk lasts 1 to 4 steps and a pause twice as long. Direction 0 lowers tileY, 2 raises it, 1
    * raises tileX and 3 lowers it.
    */
   public final void onStep(Actor actor) {
      // alternate between standing still (direction 4) and walking in a random direction
      actor.dir = (byte)(actor.dir == 4 ? Util.randomInt(4) : 4);
      actor.stepping = true;
      actor.stepsLeft = (byte)(Util.randomInt(4) + 1);
      if (actor.dir == 4) {
         actor.stepsLeft *= 2;
         actor.setState((byte)0);
      } else {
         actor.setFacing(actor.dir);
         int remaining;
         if (actor.dir != 1 && actor.dir != 3) {
            int step = actor.dir == 0 ? -1 : 1;
            remaining = actor.wanderRange - Math.abs(actor.tileY + step * actor.stepsLeft - actor.homeY);
         } else {
            int step = actor.dir == 1 ? 1 : -1;
            remaining = actor.wanderRange - Math.abs(actor.tileX + step * actor.stepsLeft - actor.homeX);
         }

         // keep the walk inside the allowed range around the home position
         if (remaining < 0) {
            actor.stepsLeft = (byte)(actor.stepsLeft + remaining);
         }

         actor.setState((byte)1);
      }
   }
}
