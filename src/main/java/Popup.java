/**
 * A floating score text. A slot is free while timer is zero or below, so the defaults leave it
 * free.
 */
public final class Popup {
   int x;
   int y;
   int timer;
   int value;
}
