import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int crc;
    private static int bitBuffer;
    private static int bitsLeft;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] inflateBuffer = new byte[23103];
    private static int chunkLength;
    private static int bytesRead;
    private static byte[] outputBuffer = new byte[23103];
    private static int outputPosition;
    private static int currentIndex = 0;
    private static int frameCounter = 0;
    private static byte[] settings;
    private static int volume = 100;
    private static int lastKey = -1;
    private static int heldKey = -1;
    // Current clip rectangle
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int previousTime;
    private static int currentTime;
    private static boolean fireHeld;
    private static boolean jumpHeld;
    private static int pointerX;
    private static int pointerY;
    private static int pointerState;
    private static byte[] toggleStates;
    private static byte[] gameFlags;
    private static boolean needsRepaint;
    private static boolean initialized;
    private static byte gameState;
    private static String[] texts = new String[235];
    private static int[] counters = new int[20];
    private static boolean keyPressed;
    private static boolean loaded = false;
    private static boolean paintPending;
    private static DataInputStream input;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    private static int[] menuValues = new int[5];
    private static int tickCount;
    private static int focusMode;
    // Node pool; freeSlots holds the unused slot indices
    private static UiNode[] nodes;
    private static int eventCount;
    private static int[] freeSlots;
    private static int freeSlotCount;
    private static int interpolationStep;
    private static int modalNode;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int focusedNode;
    // Bounding box of a node's children, filled by computeChildBounds
    private static int childrenMinX;
    private static int childrenMinY;
    private static int childrenMaxX;
    private static int childrenMaxY;

    private static int getKind(int id) {
        if (id == -1) {
            return -1;
        }
        return nodes[slotOf(id)].kind;
    }

    private static int getParent(int id) {
        if (id == -1) {
            // Id -1 maps to 0, the root id, while getKind returns -1 for it.
            return 0;
        }
        UiNode node;
        return (node = nodes[slotOf(id)]).parent;
    }

    private static int getY(int id) {
        if (id == -1) {
            return 0;
        }
        UiNode node;
        return (node = nodes[slotOf(id)]).y;
    }

    private static int getWidth(int id) {
        if (id == -1) {
            return 0;
        }
        UiNode node;
        return (node = nodes[slotOf(id)]).width;
    }

    private static int getHeight(int id) {
        if (id == -1) {
            return 0;
        }
        UiNode node;
        return (node = nodes[slotOf(id)]).height;
    }

    // Returns the node id when it accepts the drag delta, Integer.MIN_VALUE otherwise
    private static int queryNode(int id, int query, int[] delta) {
        if (id == -1) {
            return -1;
        }
        int result = Integer.MIN_VALUE;
        UiNode node;
        switch ((node = nodes[slotOf(id)]).widgetType) {
            case 1:
                {
                    // A nonzero param 4 makes the slider vertical, so it claims drags whose y part
                    // dominates. Otherwise it claims drags whose x part dominates.
                    boolean vertical = getParam(id, 4) != 0;
                    int sliderResult;
                    if (query == 2) {
                        int dx = delta[0];
                        int dy = delta[1];
                        if (vertical) {
                            if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
                                sliderResult = id;
                            } else {
                                sliderResult = Integer.MIN_VALUE;
                            }
                        } else if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                            sliderResult = id;
                        } else {
                            sliderResult = Integer.MIN_VALUE;
                        }
                    } else {
                        sliderResult = Integer.MIN_VALUE;
                    }
                    result = sliderResult;
                    break;
                }
            case 2:
                result = Integer.MIN_VALUE;
                break;
            case 3:
                result = Integer.MIN_VALUE;
                break;
            default:
                break;
        }
        int value = result;
        // A drag with a larger x than y part is accepted by any node, including a vertical slider
        // that refused it above.
        if (result == Integer.MIN_VALUE) {
            int fallback;
            if (query == 2) {
                int dx = delta[0];
                int dy = delta[1];
                if (abs(dx) > abs(dy)) {
                    fallback = id;
                } else {
                    fallback = Integer.MIN_VALUE;
                }
            } else {
                fallback = Integer.MIN_VALUE;
            }
            value = fallback;
        }
        return value;
    }

    private static int offsetX(int id, int defaultValue) {
        int result;
        // For queries 0 and 1 every branch of queryNode yields Integer.MIN_VALUE, so the default
        // is kept. For id -1 the result is -1, which replaces the default.
        if ((result = queryNode(id, 0, (int[]) null)) != Integer.MIN_VALUE) {
            defaultValue = result;
        }
        return defaultValue;
    }

    private static int offsetY(int id, int defaultValue) {
        int result;
        if ((result = queryNode(id, 1, (int[]) null)) != Integer.MIN_VALUE) {
            defaultValue = result;
        }
        return defaultValue;
    }

    // Blends current and previous x position by the interpolation step
    private static int interpolatedX(int id) {
        UiNode node;
        if ((node = nodes[slotOf(id)]).motion == null) {
            return 0;
        }
        long weight = ((long) interpolationStep << 8) / 16L;
        // Motion values are fixed point with 8 fraction bits, and weight runs 0..256 as the step
        // runs 0..16, so shifting by 16 drops both scales. Step 8 gives weight 128; current 2560
        // (10 units) and previous 0 give 5. Long math keeps the products from overflowing.
        return (int) (node.motion[0] * weight + node.motion[2] * (256L - weight) >> 16);
    }

    private static int interpolatedY(int id) {
        UiNode node;
        if ((node = nodes[slotOf(id)]).motion == null) {
            return 0;
        }
        long weight = ((long) interpolationStep << 8) / 16L;
        return (int) (node.motion[1] * weight + node.motion[3] * (256L - weight) >> 16);
    }

    // Sums x offsets up the parent chain
    private static int absoluteX(int id, int x) {
        int parent;
        for (; id != -1; id = parent) {
            UiNode node = nodes[slotOf(id)];
            int offset = 0;
            if (node.parent != -1) {
                // Each level adds the node's own x and its parent's interpolated motion x. The
                // root has parent -1 and adds no offset.
                offset = offsetX(node.id, interpolatedX(node.parent));
            }
            parent = node.parent;
            x = x + node.x + offset;
        }
        return x;
    }

    private static int absoluteY(int id, int y) {
        int parent;
        for (; id != -1; id = parent) {
            UiNode node = nodes[slotOf(id)];
            int offset = 0;
            if (node.parent != -1) {
                offset = offsetY(node.id, interpolatedY(node.parent));
            }
            parent = node.parent;
            y = y + node.y + offset;
        }
        return y;
    }

    private static void resetNode(UiNode node) {
        if (node.children != null) {
            node.children = null;
        }
        if (node.properties != null) {
            node.properties = null;
            node.propertyCount = 0;
        }
        if (node.params != null) {
            node.params = null;
            node.paramCount = 0;
        }
        if (node.attachment != null) {
            node.attachment = null;
        }
        if (node.motion != null) {
            node.motion = null;
        }
        if (node.name != null) {
            node.name = null;
        }
        node.free = true;
    }

    private static void setFocus(int id) {
        focusedNode = id;
        // Focus activates the node only in focus mode 1, and not while a modal node carrying 0x80
        // is open.
        if (focusMode == 1 && focusedNode != -1 && (modalNode == -1 || (nodes[slotOf(modalNode)].flags & 0x80) == 0)) {
            activateNode(focusedNode);
        }
    }

    private static void resetNodes() {
        for (int i = 0; i < 250; i++) {
            resetNode(nodes[i]);
        }
        freeSlotCount = 0;
        // Slots are pushed high to low, leaving slot 0 on top of the stack.
        for (int i = 249; i >= 0; i--) {
            freeSlots[freeSlotCount] = i;
            freeSlotCount++;
        }
        tickCount = 0;
        eventCount = 0;
        interpolationStep = 0;
        UiNode root;
        (root = allocateNode(0, -1)).id = 0;
        root.y = 0;
        root.x = 0;
        // The root covers 240 by 320.
        root.width = 240;
        root.height = 320;
        setFlags(0, 1024, true);
        setName(0, "ROOT");
        focusMode = 1;
        // With a -1 id, setFocus only clears focusedNode; activation needs a real id.
        setFocus(-1);
        focusMode = 0;
        modalNode = -1;
        activateNode(0);
        setScreenMode(1);
        scrollOffset = 0;
        focusedNode = -1;
        selectedIndex = 0;
    }

    private static void setName(int id, String name) {
        // Appending to "" always stores a new String. A null name is stored as "null".
        nodes[slotOf(id)].name = new StringBuffer().append("").append(name).toString();
    }

    private static String getName(int id) {
        return nodes[slotOf(id)].name;
    }

    private static void setParam(int id, int index, int value) {
        if (nodes[slotOf(id)].paramCount <= index) {
            // Each pass appends a zero and grows the array when it is full. Values already held
            // keep their places.
            for (int i = 0; i <= index; i++) {
                if (nodes[slotOf(id)].params == null || nodes[slotOf(id)].paramCount >= nodes[slotOf(id)].params.length) {
                    nodes[slotOf(id)].params = grow(nodes[slotOf(id)].params);
                }
                nodes[slotOf(id)].params[nodes[slotOf(id)].paramCount] = 0;
                nodes[slotOf(id)].paramCount++;
            }
        }
        nodes[slotOf(id)].params[index] = value;
    }

    private static int getParam(int id, int index) {
        return nodes[slotOf(id)].params[index];
    }

    private static void setProperty(int id, int index, int value) {
        if (nodes[slotOf(id)].paramCount <= 1) {
            for (int i = 0; i <= 1; i++) {
                if (nodes[slotOf(id)].properties == null || nodes[slotOf(id)].propertyCount >= nodes[slotOf(id)].properties.length) {
                    nodes[slotOf(id)].properties = grow(nodes[slotOf(id)].properties);
                }
                nodes[slotOf(id)].properties[nodes[slotOf(id)].propertyCount] = 0;
                nodes[slotOf(id)].propertyCount++;
            }
        }
        nodes[slotOf(id)].properties[1] = value;
    }

    private static int getProperty(int id, int index) {
        // Returns 0 for a node without properties or with an index past propertyCount.
        if (nodes[slotOf(id)].properties != null && nodes[slotOf(id)].propertyCount > index) {
            return nodes[slotOf(id)].properties[index];
        }
        return 0;
    }

    // Paints a visible node, clipping its children to its bounds
    private static void paintNode(UiNode node) {
        if ((node.flags & 1) != 0) {
            int savedClipX = clipX;
            int savedClipY = clipY;
            int savedClipWidth = clipWidth;
            int savedClipHeight = clipHeight;
            int left = absoluteX(node.id, 0);
            int top = absoluteY(node.id, 0);
            if ((node.flags & 0x40) != 0) {
                if (node.widgetType != 0) {
                    paintWidget(node.id, 0, left, top, node.width, node.height);
                } else {
                    paintCustom(node.id, node.properties, 0, left, top, node.width, node.height);
                }
            }
            int clipRight = clipX + clipWidth;
            int clipBottom = clipY + clipHeight;
            int newLeft = left;
            int newTop = top;
            int newRight = left + (node.width + 1);
            int newBottom = top + (node.height + 1);
            if (left < clipX) {
                newLeft = clipX;
            }
            if (newRight > clipRight) {
                newRight = clipRight;
            }
            if (top < clipY) {
                newTop = clipY;
            }
            if (newBottom > clipBottom) {
                newBottom = clipBottom;
            }
            // Children are clipped to the intersection of the current clip and the node box. The
            // box is widened by one pixel on the right and bottom.
            setClip(newLeft, newTop, newRight - newLeft, newBottom - newTop);
            // Children are painted last to first, so the child at index 0 is drawn on top.
            for (int i = node.childCount - 1; i >= 0; i--) {
                paintNode(nodes[childSlot(node, i)]);
            }
            // The saved clip is restored before pass 1, so the after-children paint is not held to
            // the node's box.
            setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            if ((node.flags & 0x40) != 0) {
                if (node.widgetType != 0) {
                    paintWidget(node.id, 1, left, top, node.width, node.height);
                    return;
                }
                paintCustom(node.id, node.properties, 1, left, top, node.width, node.height);
            }
        }
    }

    // Removes the first node whose expire time has passed
    private static void expireNodes() {
        int index = 0;
        int id = nodes[0].id;
        while (index < 250) {
            UiNode node;
            // Expire time -1 means never and -2 means at once. The subtraction stays correct when
            // currentTime wraps past Integer.MAX_VALUE.
            if (!nodes[index].free && (node = nodes[slotOf(id)]).expireTime != -1 && (currentTime - node.expireTime >= 0 || node.expireTime == -2)) {
                // At most one node goes per call. updateNode calls this before and after its
                // children to clear more.
                removeNode(node.id, false);
                return;
            }
            index++;
            // The modulo keeps the read in range on the last pass, when index reaches 250.
            id = nodes[index % 250].id;
        }
    }

    private static void updateMotionState(UiNode node) {
        int index = 0;
        int childId = nodes[slotOf(node.id)].childCount > 0 ? nodes[slotOf(node.id)].children[0] : -1;
        while (true) {
            int current = childId;
            if (index >= nodes[slotOf(node.id)].childCount) {
                break;
            }
            updateMotionState(nodes[slotOf(current)]);
            int[] children = nodes[slotOf(node.id)].children;
            index++;
            // The modulo keeps the read in range when index reaches childCount on the final pass.
            childId = children[index % nodes[slotOf(node.id)].childCount];
        }
        if (node.motion != null) {
            // Kind 3 always counts as moving. Any other node counts as moving only at a speed of
            // 128 or more on that axis.
            boolean movingX = (velocityX(node.id) < 0 ? -velocityX(node.id) : velocityX(node.id)) >= 128 || getKind(node.id) == 3;
            boolean movingY = (velocityY(node.id) < 0 ? -velocityY(node.id) : velocityY(node.id)) >= 128 || getKind(node.id) == 3;
            boolean moving = movingX || movingY;
            boolean wasMoving = (node.state & 1) != 0;
            // Notify when the node has come to rest
            if (!moving && wasMoving) {
                fireEvent(node.id, 8388608);
            }
            // Bit 0 of state holds this frame's moving result, for comparison on the next call.
            node.state &= ~1;
            if (moving) {
                node.state |= 1;
            }
        }
    }

    private static void updateNode(UiNode node) {
        expireNodes();
        // expireNodes may just have removed this node.
        if (node.free) {
            return;
        }
        int id = node.id;
        switch (nodes[slotOf(id)].widgetType) {
            case 1:
                updateSlider(id);
                break;
            case 3:
                {
                    int toggle;
                    // Param 0 indexes toggleStates; -1 leaves the toggle unlinked.
                    if ((toggle = getParam(id, 0)) != -1) {
                        setToggleState(id, toggleStates[toggle] != 0);
                    }
                    break;
                }
            default:
                break;
        }
        // childCount is read on each pass, since expiry during a child's update can remove
        // children.
        for (int i = 0; i < node.childCount; i++) {
            updateNode(nodes[childSlot(node, i)]);
        }
        expireNodes();
    }

    private static void computeChildBounds(int id) {
        // With no children the sentinels stay, leaving min above max. The bounds use the
        // children's own x and y, not motion or parent offsets.
        childrenMinX = Integer.MAX_VALUE;
        childrenMinY = Integer.MAX_VALUE;
        childrenMaxX = Integer.MIN_VALUE;
        childrenMaxY = Integer.MIN_VALUE;
        UiNode node = nodes[slotOf(id)];
        for (int i = 0; i < node.childCount; i++) {
            UiNode child = nodes[slotOf(node.children[i])];
            if (childrenMinX > child.x) {
                childrenMinX = child.x;
            }
            if (childrenMinY > child.y) {
                childrenMinY = child.y;
            }
            if (childrenMaxX < child.x + child.width) {
                childrenMaxX = child.x + child.width;
            }
            if (childrenMaxY < child.y + child.height) {
                childrenMaxY = child.y + child.height;
            }
        }
    }

    private static void paintRoot() {
        paintNode(nodes[0]);
    }

    private static int createNode(int kind, int parent, int x, int y, int width, int height, boolean flag) {
        UiNode node;
        (node = allocateNode(kind, parent)).x = x;
        node.y = y;
        node.width = width;
        node.height = height;
        // 0x40 makes paintNode call the node's painter before and after its children.
        node.flags |= 0x40;
        return node.id;
    }

    private static int createNamedNode(int kind, int parent, String name, int x, int y, int width, int height) {
        int id;
        setName(id = createNode(kind, parent, x, y, width, height, true), name);
        // 128 is the 0x80 bit that setFocus tests on the modal node to skip activation.
        addFlags(id, 128);
        return id;
    }

    private static boolean isGroupKind(int id) {
        int kind;
        // Only kinds 4 and 5 are groups.
        if ((kind = getKind(id)) != 5 && kind != 4) {
            return false;
        }
        return true;
    }

    private static void setMotionBounds(int id, int minX, int minY, int maxX, int maxY) {
        UiNode node;
        ensureMotion(node = nodes[slotOf(id)]);
        // Bounds are in whole units, while positions are fixed point; overflowX and overflowY
        // shift them by 8 before comparing. Integer.MIN_VALUE and Integer.MAX_VALUE mean no limit.
        node.motion[8] = maxX;
        node.motion[10] = maxY;
        node.motion[9] = minX;
        node.motion[11] = minY;
    }

    private static boolean nodeExists(int id) {
        if (slotOf(id) != -1) {
            return true;
        }
        return false;
    }

    // Bit 0x8000 in the index marks a value given in whole units
    private static void setMotionValue(int id, int index, int value) {
        // Index 0x8000 with value 5 writes 1280 to motion[0].
        if ((index & 0x8000) != 0) {
            index &= ~0x8000;
            value <<= 8;
        }
        ensureMotion(nodes[slotOf(id)]);
        nodes[slotOf(id)].motion[index] = value;
    }

    private static int overflowY(UiNode node, int position) {
        int overflow = 0;
        if (node.motion != null) {
            int min = node.motion[11];
            int max = node.motion[10];
            if (position < min << 8 && min != Integer.MIN_VALUE) {
                // The result is the signed distance back inside the bounds. With min 10 and
                // position 2000 it is 2560 - 2000 = 560; it is 0 inside the bounds or without
                // motion.
                overflow = (min << 8) - position;
            }
            if (position > max << 8 && max != Integer.MAX_VALUE) {
                overflow = (max << 8) - position;
            }
        }
        return overflow;
    }

    private static int overflowX(UiNode node, int position) {
        int overflow = 0;
        if (node.motion != null) {
            int min = node.motion[9];
            int max = node.motion[8];
            if (position < min << 8 && min != Integer.MIN_VALUE) {
                overflow = (min << 8) - position;
            }
            if (position > max << 8 && max != Integer.MAX_VALUE) {
                overflow = (max << 8) - position;
            }
        }
        return overflow;
    }

    private static void setPosition(int id, int x, int y) {
        // The motion array must already exist; unlike setMotionBounds, this does not create it.
        // Integer.MIN_VALUE leaves that axis alone.
        UiNode node = nodes[slotOf(id)];
        if (x != Integer.MIN_VALUE) {
            if (x < node.motion[9]) {
                x = node.motion[9];
            }
            if (x > node.motion[8]) {
                x = node.motion[8];
            }
            // Setting previous equal to current stops interpolation from showing a slide. Storing
            // MIN_VALUE in the target slot clears any pending target.
            node.motion[2] = node.motion[0] = x << 8;
            node.motion[28] = Integer.MIN_VALUE;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < node.motion[11]) {
                y = node.motion[11];
            }
            if (y > node.motion[10]) {
                y = node.motion[10];
            }
            node.motion[3] = node.motion[1] = y << 8;
            node.motion[29] = Integer.MIN_VALUE;
        }
    }

    private static void setTarget(int id, int x, int y) {
        UiNode node = nodes[slotOf(id)];
        if (x != Integer.MIN_VALUE) {
            if (x < node.motion[9]) {
                x = node.motion[9];
            }
            if (x > node.motion[8]) {
                x = node.motion[8];
            }
            // The target is clamped to the same whole-unit bounds, then stored in fixed point.
            node.motion[28] = x << 8;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < node.motion[11]) {
                y = node.motion[11];
            }
            if (y > node.motion[10]) {
                y = node.motion[10];
            }
            node.motion[29] = y << 8;
        }
    }

    private static int getMotionProgress(int id) {
        UiNode node;
        int value = (node = nodes[slotOf(id)]).motion[27];
        switch (node.motion[21]) {
            case 1:
                return value;
            case 2:
            case 3:
                // Modes 2 and 3 divide by motion[24] in whole units, so motion[24] must be at
                // least 256 or the division throws.
                return value / (node.motion[24] >> 8);
            default:
                return 0;
        }
    }
}
