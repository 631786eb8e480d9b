import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 【遊戲畫布】
 * The frame loop, the keys, the purchase check (state 0) and the rooms (state 32).
 * Terrain cells are 32x32 pixels; a unit stands at its cell's centre.
 * A moving unit keeps its path in controller.
 */
public class Game extends Canvas implements Runnable {

    /**
     * 0 shows the purchase check and 32 runs and draws the current room. Any other value paints a
     * black screen and runs nothing.
     */
    public static int state;
    public static Image banner;
    /** The purchase prompt's text and the room's message box. */
    public static TextBox sprite;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    //房間
    public static int mapX;
    public static int mapY;
    /**
     * Room number to enter on the next updateRoom, or -1 when none is pending.
     */
    public int pendingMap = -1;
    /**
     * Entry cell for the next room. -1 uses the map's start instead, and onSceneEnter puts it back
     * to -1 after use.
     */
    public static int entryX = -1;
    public static int entryY;
    public static TileMap map;
    public static PathFinder finder;
    public static boolean eventActive;

    //單位、NPC、特效
    public static Player hero;
    public static Controller units = new Controller();
    public static Controller npcs = new Controller();
    public static Controller effects = new Controller();
    /** Per effect: map x, map y, frames left. */
    public static Controller effectSpots = new Controller();

    //鏡頭：畫面左上角的地圖座標；模式 0 固定，1 跟隨 camUnit（-1 為主角），2 捲動到 camToX/camToY
    public static int camX;
    public static int camY;
    public static int camMode = 1;
    public static int camUnit = -1;
    public static int camToX;
    public static int camToY;

    //消息框：3 對話，8 提示，0 關閉
    public static int boxType;
    public static int boxTimer;
    public static boolean boxByKey;
    public static int hintMode;
    public static int hintX;
    public static int hintY;
    public static int hintW;

    public static int flashColor;
    public static int flashFrames;
    public static int flashTimer;
    public static int flashResult;
    public static int waitFrames;
    public static int waitResult;
    /**
     * MIDI note to play once on the next updateTone, or -1 for none.
     */
    public static int tone = -1;

    /** Keys pressed since the last frame, and those of the frame being run. */
    public int keys;
    public int pressed;
    static Graphics gfx;
    Thread thread;

    public Game(MIDlet m) {
        setFullScreenMode(true);
        new EventScript(this);
        sprite = new TextBox(2);
        try {
            banner = Image.createImage("/banner.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String proxy = m.getAppProperty("Billing-Proxy");
        if (proxy != null) {
            PurchaseActivator.proxy = proxy;
        }
        state = 0;
        PurchaseActivator.state = 0;
    }

    public void showNotify() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void hideNotify() {
        thread = null;
    }

    public void run() {
        // hideNotify nulls thread, so this loop ends after its current frame, and a later
        // showNotify starts a fresh thread.
        while (thread == Thread.currentThread()) {
            update();
            repaint();
            serviceRepaints();
            try {
                // Every frame takes at least 80 ms, so there are at most about 12 frames a second,
                // and frame counts such as the box's 36 depend on this.
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame. */
    public void update() {
        // Taking and clearing the keys here means a press made during a frame counts in the next
        // one, and each press acts in one frame only.
        pressed = keys;
        keys = 0;
        if (state == 0) {
            int r = PurchaseActivator.updateState(pressed);
            // 6 means the purchase check passed, so room 0 is entered. -2 ends the MIDlet.
            if (r == 6) {
                onSceneEnter(0);
            }
            if (r == -2) {
                thread = null;
                MainJlet.instance.destroyApp(true);
            }
        } else if (state == 32) {
            ScriptManager.processAll();
            EventScript.update();
        }
    }

    /**
     * The key bits are 1 up, 2 down, 4 left, 8 right and 0x10 FIRE, with 0x20 for code -6 and 0x40
     * for code -7.
     */
    protected void keyPressed(int code) {
        if (code == -6) {
            keys |= 0x20;
        } else if (code == -7) {
            keys |= 0x40;
        } else {
            switch (getGameAction(code)) {
                case UP:
                    keys |= 1;
                    break;
                case DOWN:
                    keys |= 2;
                    break;
                case LEFT:
                    keys |= 4;
                    break;
                case RIGHT:
                    keys |= 8;
                    break;
                case FIRE:
                    keys |= 0x10;
                    break;
            }
        }
    }

    protected void paint(Graphics g) {
        gfx = g;
        if (state == 0) {
            PurchaseActivator.drawScreen(g);
            return;
        }
        // The whole 240x320 screen, which the positions below assume.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (state != 32) {
            return;
        }
        // Layers 0 to 3 are drawn in order, so later layers cover earlier ones, and units and
        // effects come after all of them.
        for (int i = 0; i < 4; i++) {
            map.drawLayer(g, camX, camY, i);
        }
        for (int i = 0; i < npcs.size(); i++) {
            Sprite s = (Sprite) npcs.get(i);
            // This places the NPC against the camera and also steps its animation, so NPCs advance
            // once per paint.
            s.setPoseAt(camX, camY, s.getSequence());
            s.paint(g, 0);
        }
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < units.size(); i++) {
            ((Player) units.get(i)).scene.paint();
        }
        for (int i = 0; i < effects.size(); i++) {
            ((SpriteAnimation) effects.get(i)).draw(g);
        }
        g.setClip(0, 0, 240, 320);
        if (boxType == 8 && hintMode == 2) {
            g.setColor(0xffff00);
            // The outline is hintW cells wide and one cell high, and the -1 keeps it inside those
            // cells.
            g.drawRect(hintX * 32 - camX, hintY * 32 - camY, hintW * 32 - 1, 31);
        }
        if (boxType != 0) {
            g.setColor(0x000080);
            // This is the bottom 68 pixels. Text starts 8 pixels in, inside the 224x60 area that
            // showDialog lays out.
            g.fillRect(0, 252, 240, 68);
            g.setColor(0xffffff);
            g.setFont(font);
            sprite.drawPage(g, sprite.pageIndex, 8, 258);
            g.setClip(0, 0, 240, 320);
        }
        // The colour shows on alternate blocks of flashFrames frames. With count 2 and frames 3
        // the timer runs from 11 down to 0: on at 11-9 and 5-3, off at 8-6 and 2-0.
        if (flashTimer > 0 && flashTimer / flashFrames % 2 == 1) {
            g.setColor(flashColor);
            g.fillRect(0, 0, 240, 320);
        }
    }

    //================ 房間 ================

    public static void onSceneEnter(int n) {
        // EventScript enters some rooms twice in a row; the second call finds no room pending.
        if (n < 0) {
            return;
        }
        // Everything from the old room goes. Only the hero carries over, and its path is dropped.
        units.clear();
        npcs.clear();
        effects.clear();
        effectSpots.clear();
        if (hero != null) {
            units.add(hero);
            hero.controller = null;
        }
        map = new TileMap();
        try {
            map.load("/map" + n + ".map");
        } catch (IOException e) {
            e.printStackTrace();
        }
        finder = new PathFinder(new byte[map.terrain.length][map.terrain[0].length]);
        // Rooms are numbered row by row in rows of 40, so room 85 gives mapX 5 and mapY 2.
        // saveGame and showDialog rebuild the number as mapY * 40 + mapX.
        mapX = n % 40;
        mapY = n / 40;
        ScriptManager.load("/logic" + n + ".txt");
        if (hero != null) {
            if (entryX >= 0) {
                placeAt(hero, entryX, entryY);
            } else {
                // startX and startY are pixels, so they are divided into cells here; startY 79 is
                // row 2.
                placeAt(hero, TileMap.startX / 32, TileMap.startY / 32);
            }
            // An entry cell is used only once. The next room starts at its map start unless
            // endEvent sets a cell again.
            entryX = -1;
            updatePlayer(hero);
        }
        // Clearing this stops updateRoom from entering the room again on the next frame.
        EventScript.game.pendingMap = -1;
        camMode = 1;
        camUnit = -1;
        state = 32;
    }

    public static void startEvent(int id, boolean keep, int a, int b, int c) {
        EventScript.loadScript("/event" + id + ".txt");
        eventActive = true;
    }

    public void endEvent(int mode, int room, int x, int y, int[] delete) {
        // Every unit with a listed id is removed, and counting down keeps removeAt from skipping
        // the unit after it. A null list removes nothing.
        for (int i = 0; delete != null && i < delete.length; i++) {
            for (int j = units.size() - 1; j >= 0; j--) {
                if (((Player) units.get(j)).unitId == delete[i]) {
                    units.removeAt(j);
                }
            }
        }
        eventActive = false;
        // Mode 0 stays in this room. Any other mode enters the given room at cell (x, y) on the
        // next updateRoom.
        if (mode != 0) {
            pendingMap = room;
            mapX = room % 40;
            mapY = room / 40;
            entryX = x;
            entryY = y;
        }
    }

    /** The save room: writes the room, the script tables and the hero's stats. */
    public static void saveGame() {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            // Record layout: room number, 40x20 explored cells, flags, dataBytes, extraBytes, then
            // 13 stats in stat's order. loadGame reads them back in exactly this order.
            out.writeInt(mapY * 40 + mapX);
            for (int i = 0; i < 40; i++) {
                for (int j = 0; j < 20; j++) {
                    out.writeBoolean(EventScript.explored[i][j]);
                }
            }
            for (int i = 0; i < EventScript.flags.length; i++) {
                out.writeBoolean(EventScript.flags[i]);
            }
            out.write(EventScript.dataBytes);
            out.write(EventScript.extraBytes);
            for (int i = 0; i < 13; i++) {
                out.writeInt(stat(hero, i, 0));
            }
            byte[] b = bo.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // The first record of a new store gets id 1, so later saves overwrite that record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads back what saveGame wrote and enters the saved room; no save changes nothing. */
    public void loadGame(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", false);
            // This throws when no store exists, and the catch then leaves everything unchanged.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            // The saved room is entered by the next updateRoom, after the tables below have been
            // restored.
            pendingMap = in.readInt();
            for (int i = 0; i < 40; i++) {
                for (int j = 0; j < 20; j++) {
                    EventScript.explored[i][j] = in.readBoolean();
                }
            }
            for (int i = 0; i < EventScript.flags.length; i++) {
                EventScript.flags[i] = in.readBoolean();
            }
            in.readFully(EventScript.dataBytes);
            in.readFully(EventScript.extraBytes);
            for (int i = 0; i < 13; i++) {
                // Adding the difference leaves each stat at its saved value.
                stat(hero, i, in.readInt() - stat(hero, i, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //================ 每格步驟 ================

    /** The message/hint box, and FIRE to talk to a unit beside the hero. */
    public void updateBox() {
        if (boxType != 0) {
            // FIRE or code -6 (0x30) turns the page. A box not held by a key also turns after 36
            // frames, about 3 seconds.
            if ((pressed & 0x30) != 0 || !boxByKey && ++boxTimer > 36) {
                boxTimer = 0;
                if (++sprite.pageIndex >= sprite.pageCount) {
                    int t = boxType;
                    boxType = 0;
                    // boxType is cleared before completing, so the events completed here may open
                    // a new box.
                    EventScript.completeEvents(t, -1, 0);
                }
            }
        } else if ((pressed & 0x10) != 0 && !eventActive && hero != null) {
            for (int i = 0; i < units.size(); i++) {
                Player p = (Player) units.get(i);
                // Distance in cells along the axes, so only units directly beside the hero count,
                // not diagonal ones. The hero itself is at 0.
                int d = Math.abs(p.curX / 32 - hero.curX / 32) + Math.abs(p.curY / 32 - hero.curY / 32);
                // Only the first such unit talks, and only while its current talk entry exists and
                // is not -1.
                if (d == 1 && p.talkIndex < p.talkCount && p.talks[p.talkIndex][0] != -1) {
                    int[] e = p.talks[p.talkIndex];
                    showDialog(e[0], p.unitId, e[1], e[2], true);
                    break;
                }
            }
        }
    }

    public void updateFlash() {
        if (flashTimer > 0 && --flashTimer == 0) {
            EventScript.completeEvents(12, -1, flashResult);
        }
    }

    public void updateTone() {
        if (tone >= 0) {
            try {
                // 150 ms at volume 80, and a failure to play is ignored.
                Manager.playTone(tone, 150, 80);
            } catch (MediaException e) {
            }
            tone = -1;
        }
    }

    public void updateCamera() {
        if (camMode == 1) {
            Player p = camUnit < 0 ? hero : getPlayer(camUnit);
            if (p != null) {
                // Offsetting by half the 240x320 screen keeps the unit centred until the map edge
                // stops the camera.
                camX = clampX(p.curX - 120);
                camY = clampY(p.curY - 160);
            }
        } else if (camMode == 2) {
            // The camera moves 8 pixels per frame on each axis, and the event completes only when
            // both axes have arrived.
            camX = toward(camX, camToX, 8);
            camY = toward(camY, camToY, 8);
            if (camX == camToX && camY == camToY) {
                camMode = 0;
                EventScript.completeEvents(1, -1, 0);
            }
        }
    }

    public void updateRoom() {
        if (pendingMap >= 0) {
            onSceneEnter(pendingMap);
        }
    }

    /** The wait timer, the hero's keys, units' moves and actions, effects. */
    public void updateUnits() {
        if (waitFrames > 0 && --waitFrames == 0) {
            EventScript.completeEvents(9, -1, waitResult);
        }
        // The hero takes a new step only from rest, and not during an event or a box.
        if (!eventActive && boxType == 0 && hero != null && hero.controller == null) {
            // One direction per frame, with up before down before left before right. d is 1 up, 0
            // down, 2 left, 3 right.
            int d = (pressed & 1) != 0 ? 1 : (pressed & 2) != 0 ? 0 : (pressed & 4) != 0 ? 2 : (pressed & 8) != 0 ? 3 : -1;
            if (d >= 0) {
                hero.moveDir = (byte) d;
                int c = hero.curX / 32 + (d == 2 ? -1 : d == 3 ? 1 : 0);
                int r = hero.curY / 32 + (d == 0 ? 1 : d == 1 ? -1 : 0);
                // isBlocked takes the column first.
                if (!isBlocked(c, r)) {
                    // The goal is the cell centre at speed 8, so a 32-pixel step takes 4 frames.
                    moveToTarget(hero.unitId, c * 32 + 16, r * 32 + 16, (byte) 8, 0, (byte) d, 0);
                }
            }
        }
        for (int i = 0; i < units.size(); i++) {
            Player p = (Player) units.get(i);
            walk(p);
            updatePlayer(p);
            // Each time the action sequence reaches its last frame, one pass is used up. The final
            // pass completes the unit's event.
            if (p.actionPasses > 0 && p.scene.isLastFrame() && --p.actionPasses == 0) {
                arrive(p);
            }
        }
        // This counts down because entries are removed. effects and effectSpots share indices and
        // are removed together, and each effect is re-placed on screen through the camera every
        // frame.
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] e = (int[]) effectSpots.get(i);
            ((SpriteAnimation) effects.get(i)).place(e[0] - camX, e[1] - camY, 0);
            // Frames left starts at the length of sequence 0, so an effect shows for that many
            // frames plus one.
            if (--e[2] < 0) {
                effects.removeAt(i);
                effectSpots.removeAt(i);
            }
        }
    }

    //================ 單位 ================

    public static void addPlayer(Player p) {
        units.add(p);
        // The first unit added becomes the hero.
        if (hero == null) {
            hero = p;
        }
    }

    public static Player getPlayer(int id) {
        for (int i = 0; i < units.size(); i++) {
            // Returns the first unit with that id, or null when there is none. Callers that use
            // the result directly need the id to exist.
            if (((Player) units.get(i)).unitId == id) {
                return (Player) units.get(i);
            }
        }
        return null;
    }

    /** Builds a unit from the values of a CreateUnit line, as that line builds it. */
    public static void createUnit(int id, int col, int row, int anim, int j, int i, int k, int l, int t, int u, int v) {
        String line = "CreateUnit(" + id + "," + col + "," + row + "," + anim + "," + j + "," + i + ")(0," + k + "," + l + "," + t + ")(1," + u + "," + v + ")";
        EventScript.spawnUnit(0, new char[][] {line.toCharArray()});
    }

    public static void updatePlayer(Player p) {
        // Shows the action sequence while acting, the walk frame while moving and the idle frame
        // otherwise, at screen coordinates.
        p.scene.setPose(p.curX - camX, p.curY - camY, p.actionPasses > 0 ? p.actionSeq : p.controller != null ? p.walkFrame : p.idleFrame);
    }

    public void moveUnitTo(int id, int x, int y, byte speed, int b, byte dir, int c) {
        // route then replaces the empty path that moveToTarget set with one from finder, and
        // eventType 2 replaces 15.
        moveToTarget(id, pixelX(x, y), pixelY(x, y), speed, b, dir, c);
        Player p = getPlayer(id);
        p.eventType = 2;
        route(p);
    }

    public void moveToTarget(int id, int x, int y, byte speed, int b, byte dir, int c) {
        Player p = getPlayer(id);
        p.goalCol = x / 32;
        p.goalRow = y / 32;
        p.destX = x;
        p.destY = y;
        p.moveSpeed = speed;
        p.arriveDir = dir;
        p.eventType = 15;
        // An empty path makes walk head straight for destX, destY.
        p.controller = new Controller();
    }

    /** A path to the goal cell; with no way there the unit stays where it is. */
    static void route(Player p) {
        // The search starts from the unit's current cell, and the path's last entry is the next
        // cell to walk to.
        p.controller = finder.findPath(p.curX / 32, p.curY / 32, p.goalCol, p.goalRow, 0);
        if (p.controller == null) {
            p.controller = new Controller();
            // The destination becomes the current spot, so walk finishes on the next frame and a
            // waiting event still completes.
            p.destX = p.curX;
            p.destY = p.curY;
        }
    }

    /** One step along the path ({col, row} pairs, goal first), then straight to the destination. */
    static void walk(Player p) {
        if (p.controller == null) {
            return;
        }
        int n = p.controller.size();
        // The centre of the next path cell, or the destination once the path is empty.
        int tx = n > 0 ? ((int[]) p.controller.last())[0] * 32 + 16 : p.destX;
        int ty = n > 0 ? ((int[]) p.controller.last())[1] * 32 + 16 : p.destY;
        p.curX = toward(p.curX, tx, p.moveSpeed);
        p.curY = toward(p.curY, ty, p.moveSpeed);
        if (p.curX != tx || p.curY != ty) {
            return;
        }
        if (n > 0) {
            p.controller.removeAt(n - 1);
            // A capped search gives a path that ends short of the goal: search again from here.
            if (n == 1 && (p.curX / 32 != p.goalCol || p.curY / 32 != p.goalRow)) {
                route(p);
            }
        } else {
            // Null marks the unit as at rest, which lets the hero take keys again.
            p.controller = null;
            p.moveDir = (byte) p.arriveDir;
            arrive(p);
        }
    }

    /** Completes the event that waits on this unit, if any. */
    static void arrive(Player p) {
        if (p.pendingState != 0) {
            EventScript.completeEvents(p.eventType, p.pendingState, 0);
            p.pendingState = 0;
        }
    }

    public void setUnitAction(int id, int seq, int count) {
        runAction(id, seq, count, 0, 0);
        getPlayer(id).eventType = 4;
    }

    public static void runAction(int id, int seq, int count, int a, int b) {
        Player p = getPlayer(id);
        p.actionSeq = seq;
        // At least one pass, even for a count of 0 or less.
        p.actionPasses = Math.max(count, 1);
        p.scene.restart();
    }

    public void setUnitDir(int id, byte d) {
        getPlayer(id).moveDir = d;
    }

    public void setUnitPos(int id, int col, int row, int dir) {
        Player p = getPlayer(id);
        placeAt(p, col, row);
        p.moveDir = (byte) dir;
    }

    static void placeAt(Player p, int col, int row) {
        p.controller = null;
        // Cell centre: col 3 gives x 112.
        p.curX = pixelX(gridToX(col, row), 0);
        p.curY = pixelY(0, gridToY(col, row));
    }

    //================ 事件動作 ================

    public void setCamera(int x, int y, int unitId, int mode) {
        camMode = mode;
        camUnit = unitId;
        // Targets a view with the cell at the screen's centre, kept within the map.
        camToX = clampX(x * 32 + 16 - 120);
        camToY = clampY(y * 32 + 16 - 160);
        if (mode == 0) {
            camX = camToX;
            camY = camToY;
        }
        // Mode 2 completes when updateCamera arrives, and the other modes complete at once.
        if (mode != 2) {
            EventScript.completeEvents(1, -1, 0);
        }
    }

    /** Entry key/id of the room's message file numbered file, in the box. */
    public static void showDialog(int file, int unitId, int key, int id, boolean byKey) {
        sprite.layoutText("/msg" + (mapY * 40 + mapX) + "_" + file + ".txt", key, id, font, 0, 224, 60);
        boxType = 3;
        boxByKey = byKey;
        boxTimer = 0;
    }

    public static void setPaintHint(int mode, int sub, int text, int x, int y, int z) {
        showDialog(0, -1, 0, text, true);
        // Replacing the dialog type makes paint draw the hint outline and makes the box complete
        // type 8 events.
        boxType = 8;
        hintMode = mode;
        hintX = x;
        hintY = y;
        // Only sub 3 spans z cells, and otherwise the outline covers one cell.
        hintW = sub == 3 ? z : 1;
    }

    public void wait(int frames, int result) {
        waitFrames = frames;
        waitResult = result;
    }

    public static void flashScreen(int color, int count, int frames, int result) {
        flashColor = color;
        flashFrames = frames;
        // Two phases per flash, each flashFrames frames long.
        flashTimer = count * frames * 2;
        flashResult = result;
    }

    //================ 邏輯 ================

    public static boolean checkCondition(int unitId, int col, int row, int w, int h, int a, int b) {
        Player p = getPlayer(unitId);
        // A cell rectangle starting at (col, row), w wide and h high, with the end excluded. A
        // missing unit never matches.
        return p != null && p.curX / 32 >= col && p.curX / 32 < col + w && p.curY / 32 >= row && p.curY / 32 < row + h;
    }

    public static boolean checkState(int unitId, int s) {
        Player p = getPlayer(unitId);
        boolean gone = p == null || p.dead;
        // s 0 means present and alive, s 1 means missing or dead, and any other value gives false.
        return s == 0 ? !gone : s == 1 && gone;
    }

    public static void applyChange(int stat, int amount, int a, int b) {
        stat(hero, stat, amount);
    }

    /** Adds to the hero's stat i, in ScriptManager.checkStat's order, and returns it. */
    static int stat(Player p, int i, int add) {
        // Index 12 and anything outside 0-12 goes to karma. An add of 0 just reads the stat.
        switch (i) {
            case 0: return p.level += add;
            case 1: return p.strength += add;
            case 2: return p.defense += add;
            case 3: return p.agility += add;
            case 4: return p.luck += add;
            case 5: return p.intellect += add;
            case 6: return p.spirit += add;
            case 7: return p.charm += add;
            case 8: return p.fame += add;
            case 9: return p.gold += add;
            case 10: return p.experience += add;
            case 11: return p.reputation += add;
            default: return p.karma += add;
        }
    }

    public static void setValue(int i, int v) {
        // Stored as a byte, so 200 reads back as -56.
        EventScript.dataBytes[i] = (byte) v;
    }

    public static void setObjectState(int i, int s, int a, int b, boolean on) {
        EventScript.extraBytes[i] = (byte) s;
        EventScript.flags[i] = on;
    }

    /** Effect id at cell (x,y), or on the hero at (0,0), for one pass of its sequence, with a tone. */
    public static void playEffect(int kind, int layer, int id, int x, int y, int n) {
        SpriteAnimation fx = new SpriteAnimation(true, layer);
        fx.load("fx" + id);
        // (0,0) means the hero, so an effect cannot be placed at cell (0,0). Positions are map
        // pixels.
        boolean onHero = x == 0 && y == 0 && hero != null;
        effects.add(fx);
        effectSpots.add(new int[] {onHero ? hero.curX : x * 32 + 16, onHero ? hero.curY : y * 32 + 16, fx.sequenceFrames[0].length});
        tone = 60 + id;
    }

    //================ 地圖與座標 ================

    public static boolean isBlocked(int y, int x) {
        byte[][] t = map.terrain;
        // Cells outside the map count as blocked, and a low nibble of 1 blocks, while isOnWater
        // tests for 2. Terrain is indexed by row, then column.
        return x < 0 || y < 0 || x >= t.length || y >= t[0].length || (t[x][y] & 15) == 1;
    }

    public static boolean isOnWater(Player p) {
        // The unit must be on the map.
        return (map.terrain[p.curY / 32][p.curX / 32] & 15) == 2;
    }

    public static int gridToX(int col, int row) {
        return col * 32;
    }

    public static int gridToY(int col, int row) {
        return row * 32;
    }

    public static int pixelX(int x, int y) {
        return x + 16;
    }

    public static int pixelY(int x, int y) {
        return y + 16;
    }

    static int toward(int from, int to, int step) {
        // Moves at most step and never past the target: 100 toward 110 by 8 gives 108, then 110.
        return from < to ? Math.min(from + step, to) : Math.max(from - step, to);
    }

    static int clampX(int x) {
        // Keeps the screen inside the map, and a map narrower than 240 pixels pins x at 0.
        return Math.max(0, Math.min(x, map.terrain[0].length * 32 - 240));
    }

    static int clampY(int y) {
        return Math.max(0, Math.min(y, map.terrain.length * 32 - 320));
    }

    //================ 繪圖 ================

    public static void addNpc(String name, int x, int y, int type) {
        Sprite s = new Sprite(true);
        s.load(name);
        s.setOffset(x, y);
        s.setPoseAt(0, 0, type);
        npcs.add(s);
    }

    public static void drawFrame(Image img, int sx, int sy, int w, int h, int dx, int dy, int trans) {
        // Needs gfx to be set, as paint does.
        gfx.drawRegion(img, sx, sy, w, h, trans, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
        g.drawRegion(img, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}
