/**
 * One droplet in flight on the board. Positions are in 0..8192 board units; a slot is free
 * while active is false.
 */
public final class Shot {
   boolean active;
   boolean fromPath;
   boolean curving;
   boolean nearTarget;
   boolean blocked;
   boolean unsplit;
   int x;
   int y;
   int targetX;
   int targetY;
   int fromTile;
   int toTile;
   int direction;
   int originTile;
   int arcTime;
   int travelled;
   int stepRemainder;
}
