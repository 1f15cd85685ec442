/**
 * One key binding of the current UI screen: pressing key triggers action on node nodeId, but
 * only after the tick it was created on.
 */
public final class KeyBinding {
   int key;
   int nodeId;
   int action;
   int createdTime;
}
