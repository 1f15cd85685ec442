/**
 * One node of the UI tree: menus, option rows, sliders, toggles and trophy pages. The slots are
 * preallocated and recycled; creating a node sets every field, so none relies on its default.
 */
public final class UiNode {
   boolean free;
   int id;
   int parentId;
   int[] children;
   int childCount;
   int state;
   int widgetType;
   int priority;
   int x;
   int y;
   int width;
   int height;
   int flags;
   int eventMask;
   int[] eventTimes;
   int expireTime;
   int[] userData;
   int userDataCount;
   int[] params;
   int paramCount;
   String name;
   Object attachment;
   /**
    * 8.8 fixed-point scroll and motion block, allocated only for nodes that move.
    */
   int[] motion;
   int motionState;
   int reserved;
}
