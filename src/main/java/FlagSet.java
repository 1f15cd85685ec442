/**
 * One cell of the hexagonal board: its place, its tile's type and rotation, its lift while it
 * falls into place, a source's release timer and the state of the flow through it. Plain holder
 * with package-private fields. Counts start at zero and flags start false until code in the
 * package sets them.
 */
public final class FlagSet {
   byte column;
   byte row;
   byte type;
   byte flowDropsLaunched;
   int rotation;
   int incomingFlowDrops;
   int litLinkCount;
   int releaseTimer;
   int releaseCooldown;
   int liftVelocity;
   int lift;
   int screenX;
   int screenY;
   boolean landed;
   boolean lit;
   boolean releaseLatch;
   boolean flowLaunched;
   boolean dropReached;
   boolean scored;
   boolean onHintPath;
   boolean levelTile;
   boolean releaseDue;
}
