/*
 * Reads a script resource of 16-bit little-endian text lines and turns each line into a
 * ScriptEvent with an id, a type, numeric arguments and a trigger condition, then runs those
 * events tick by tick. loadScript must run first: readLines supplies the lines, parseBracketInt
 * reads each [id], and parseEvent sends the line through keyword parsers that fill the event and
 * end with parseTrigger. Each update() calls dispatchEvents, which fires events whose trigger
 * isEventReady accepts and forwards their arguments to Game, then advances Game's per-frame steps.
 * Fired events that do not finish on the spot stay pending until completeEvents marks them done
 * with a result, which can in turn release dependent events.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/** Loads text event scripts and dispatches map/dialog/camera actions. */
public class EventScript {
    /**
     * ======================================================================
     * EventScript — text scripts that drive scenes and events.
     *
     * Each ScriptEvent holds one script line; scriptEvents holds all of them.
     * Every update() dispatches all ready events and runs the game's per-frame steps.
     * Trigger conditions decide when an event fires; completeEvents marks it done.
     * ======================================================================
     */
    public static ScriptEvent[] scriptEvents;
    /**
     * Static, so every static method here shares the instance passed to the most recent
     * constructor call; calls on game fail until one EventScript has been built.
     */
    public static Game game;
    public EventScript(Game g) { game = g; }





    /** Load a whole script file into the scriptEvents array. */
    public static void loadScript(String path) {
        // Each returned row is one script line in the form "[id] Keyword(args)(trigger)…", read
        // after the count line at the top of the resource.
        char[][] lines = readLines(path);                //读进脚本
        scriptEvents = new ScriptEvent[lines.length];    //每行一个 event
        if (scriptEvents != null) {
            for (int i = 0; i < scriptEvents.length; i++) {
                scriptEvents[i] = new ScriptEvent();
                scriptEvents[i].reset();
                // The bracketed number becomes the event's id, which other lines name in their
                // trigger conditions and which completeEvents looks up.
                scriptEvents[i].id = parseBracketInt(lines[i]);   //[n]
                // A line that matches no keyword keeps whatever reset() left in the event.
                parseEvent(scriptEvents[i], i, lines);            //解参数、转换类型
            }
        }
    }



    /**
     * update() — one script engine tick.
     * Dispatch every ready event, then run the game's per-frame steps.
     */
    public static void update() {
        // Dispatch runs before Game's per-frame steps, so units, camera and dialogs started by an
        // event this tick are already advanced in the same tick.
        dispatchEvents();                                    //执行就绪事件
        game.updateBox();
        game.updateFlash();
        game.updateTone();
        game.updateCamera();
        game.updateRoom();
        game.updateUnits();
    }

    /**
     * Indexed [mapX][mapY]; a cell is set when an End event runs while Game's map position is
     * inside the 40 by 20 range.
     */
    public static boolean[][] explored = new boolean[40][20];   // map cells already visited
    public static boolean[] flags = new boolean[540];
    public static byte[] dataBytes = new byte[140];
    public static byte[] extraBytes = new byte[140];

    /** Execute each script event whose trigger condition is currently met. */
    public static void dispatchEvents() {
        if (scriptEvents != null) {
            for (int i = 0; i < scriptEvents.length; i++) {
                if (isEventReady(scriptEvents[i])) {
                    // Set before the switch so that isEventReady, which requires fired to be
                    // false, never dispatches the same event again on a later tick.
                    scriptEvents[i].fired = true;

                    // Events are scanned in array order, so an event marked done here can release
                    // a dependent later in the array during this same pass, while a dependent
                    // earlier in the array waits for the next tick.
                    switch (scriptEvents[i].type) {
                        case 0:   //type0：CreateUnit → Game.createUnit
                            Game.createUnit(scriptEvents[i].unitId, scriptEvents[i].argR, scriptEvents[i].argS, scriptEvents[i].argO, scriptEvents[i].argJ, scriptEvents[i].argI,
                                    scriptEvents[i].argK, scriptEvents[i].argL, scriptEvents[i].argT, scriptEvents[i].argU, scriptEvents[i].argV);
                            // CreateUnit finishes at once; events waiting on this id can fire
                            // later in this same pass.
                            scriptEvents[i].done = true;
                            break;

                        case 1:   //type1：SetCamera → game.setCamera
                            game.setCamera(scriptEvents[i].argK, scriptEvents[i].argL, scriptEvents[i].argI, scriptEvents[i].argM);
                            break;

                        case 2:   //type2：Set_move_to_g → game.moveUnitTo
                            game.moveUnitTo(scriptEvents[i].unitId, scriptEvents[i].argK, scriptEvents[i].argL, (byte)scriptEvents[i].argA, scriptEvents[i].argB, (byte)scriptEvents[i].argD, scriptEvents[i].argC);
                            // Done stays false here, so events conditioned on this id hold until
                            // completeEvents marks it done and records a result.
                            Game.getPlayer(scriptEvents[i].unitId).pendingState = scriptEvents[i].id;
                            break;

                        case 3:   //type3：SetDialog → Game.showDialog
                            // argI is sent as a boolean that is true only when the script gave 0
                            // in that slot.
                            Game.showDialog(scriptEvents[i].argO, scriptEvents[i].unitId, scriptEvents[i].argP, scriptEvents[i].argQ, scriptEvents[i].argI == 0);
                            break;

                        case 4:   //type4：SetUnitAction → game.setUnitAction
                            game.setUnitAction(scriptEvents[i].unitId, scriptEvents[i].argP, scriptEvents[i].argQ);
                            Game.getPlayer(scriptEvents[i].unitId).pendingState = scriptEvents[i].id;
                            break;

                        case 6:   //type6：SetUnitDric → game.setUnitDir
                            game.setUnitDir(scriptEvents[i].unitId, (byte)scriptEvents[i].argD);
                            scriptEvents[i].done = true;
                            break;

                        case 7:   //type7：SetUnitPosXPosY → game.setUnitPos
                            game.setUnitPos(scriptEvents[i].unitId, scriptEvents[i].argK, scriptEvents[i].argL, scriptEvents[i].argQ);
                            scriptEvents[i].done=true;
                            break;
                        case 8:  //type8：SetPaintHint → Game.setPaintHint
                            Game.setPaintHint(scriptEvents[i].argQ, scriptEvents[i].argW, scriptEvents[i].argP, scriptEvents[i].argX, scriptEvents[i].argY, scriptEvents[i].argZ);
                            break;

                        case 9: //type9：Wait → game.wait
                            game.wait(scriptEvents[i].delay, scriptEvents[i].argJ);
                            break;

                        case 11:  //type11：End → game.endEvent
                            // The bounds test keeps the explored index below 40 and 20 before the
                            // cell is written.
                            if(Game.mapX<explored.length&&Game.mapY<explored[0].length) {
                                explored[Game.mapX][Game.mapY] = true;
                            }
                            game.endEvent(scriptEvents[i].argQ,scriptEvents[i].argI, scriptEvents[i].argK, scriptEvents[i].argL, scriptEvents[i].argC3);
                            // The save room (12,3) saves the game once the end event has run.
                            if (Game.mapX == 12 && Game.mapY == 3) {
                            // Runs after endEvent, so the save captures whatever state endEvent
                            // has just set.
                            Game.saveGame();
                            }
                            // For these seven map positions, once the end event has run,
                            // onSceneEnter is invoked with game.pendingMap.
                            if ((Game.mapX == 3 && Game.mapY == 2)
                                    || (Game.mapX == 5 && Game.mapY == 3)
                                    || (Game.mapX == 6 && Game.mapY == 3)
                                    || (Game.mapX == 8 && Game.mapY == 4)
                                    || (Game.mapX == 9 && Game.mapY == 3)
                                    || (Game.mapX == 10 && Game.mapY == 6)
                                    || (Game.mapX == 11 && Game.mapY == 5)) {
                                Game.onSceneEnter(game.pendingMap);
                                Game.onSceneEnter(game.pendingMap);
                            }

                            break;
                        case 12:  //type12：FlashScreen → Game.flashScreen
                            Game.flashScreen(scriptEvents[i].argA, scriptEvents[i].argQ, scriptEvents[i].argB, scriptEvents[i].argJ);
                            break;

                        case 15:  //type15：Hit_move_to_g → game.moveToTarget
                            game.moveToTarget(scriptEvents[i].unitId,scriptEvents[i].argK,scriptEvents[i].argL,(byte)scriptEvents[i].argA, scriptEvents[i].argB, (byte)scriptEvents[i].argD, scriptEvents[i].argC);
                            Game.getPlayer(scriptEvents[i].unitId).pendingState = scriptEvents[i].id;
                            break;

                        case 17: //type17：Loadgame → game.loadGame
                            game.loadGame(scriptEvents[i].argA);
                            scriptEvents[i].done = true;
                            break;

                        // Types 5, 10 and 14, which the SetRolePathOut, Createphiz and CreateEnemy
                        // parsers set, land here: the event is marked fired but nothing runs, and
                        // done is left to completeEvents.
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * ======================================================================
     * Event-completion routing & triggers
     *
     *  completeEvents(type,id,result) marks matching fired events as done and
     *  records the result; it only acts while Game.state is 32. An id of -1
     *  completes every fired event of the given type.
     * ======================================================================
     */
    public static void completeEvents(int eventtype, int eventId, int result) {
        // Outside state 32 every completion report is dropped, so a pending event stays pending
        // until a report arrives while that state holds.
        if (Game.state != 32) {
            return;
        }
        if (scriptEvents != null) {
            // With -1 only events of the given type that have fired and are not yet done are
            // closed; events not yet fired are left alone.
            if (eventId == -1) {
                for (int k = 0; k < scriptEvents.length; k++) {
                    if (scriptEvents[k].type == eventtype && scriptEvents[k].fired && !scriptEvents[k].done) {
                        scriptEvents[k].done = true;
                        scriptEvents[k].result = result;
                    }
                }
            } else {
                // With a specific id the type argument is ignored and the event need not have
                // fired; if several events share the id, the last one in the array is the one
                // completed.
                ScriptEvent ev = findEventById(eventId);
                if (ev != null && !ev.done) {
                    ev.done = true;
                    ev.result = result;
                }
            }
        }

    }

    /** Evaluate a script event's trigger condition before dispatching it. */
    private static boolean isEventReady(ScriptEvent ev) {
        // Only events that have neither fired nor finished can become ready; anything else returns
        // false at once.
        if (!ev.fired && !ev.done) {
            if (ev.condType == 0) {
                return true;
            }
            // Condition 1 waits for event condRef to be done with a result equal to compare; for
            // example "(1,5,2)" fires once event 5 is done with result 2.
            if (ev.condType == 1 && scriptEvents != null) {
                ScriptEvent dep1 = findEventById(ev.condRef);
                if (dep1 == null) {
                    return false;
                }
                if (dep1.done && ev.compare == dep1.result) {
                    return true;
                }
            }
            // Condition 2 needs both condRef and condRef2 done; results are not compared, and an
            // unknown id blocks the event for good.
            if (ev.condType == 2 && scriptEvents != null) {
                ScriptEvent dep1 = findEventById(ev.condRef);
                if (dep1 == null) {
                    return false;
                }
                if (dep1.done) {
                    ScriptEvent dep2 = findEventById(ev.condRef2);
                    if (dep2 == null) {
                        return false;
                    }
                    if (dep2.done) {
                        return true;
                    }
                }
            }
            // Conditions -2 and -3 fire when any one of the listed events is done, and also fire
            // at once if any listed id matches no event.
            if (ev.condType == -2 && scriptEvents != null) {
                ScriptEvent dep1 = findEventById(ev.refA);
                ScriptEvent dep2 = findEventById(ev.refB);
                if (dep1 == null || dep2 == null) {
                    return true;
                }
                if (dep1.done || dep2.done) {
                    return true;
                }
            }
            if (ev.condType == -3 && scriptEvents != null) {
                ScriptEvent dep1 = findEventById(ev.refA);
                ScriptEvent dep2 = findEventById(ev.refB);
                ScriptEvent dep3 = findEventById(ev.refC);
                if (dep1 == null || dep2 == null || dep3 == null) {
                    return true;
                }
                if (dep1.done || dep2.done || dep3.done) {
                    return true;
                }
            }
            // Any other condType value never becomes ready.
            return false;
        }
        return false;
    }

    /** Find a parsed script event by its script id (last match wins). */
    private static ScriptEvent findEventById(int id) {
        // The whole array is scanned without stopping, so with duplicate ids the last match is
        // returned; null means no event has that id.
        ScriptEvent found = null;
        if (scriptEvents != null) {
            for (int j = 0; j < scriptEvents.length; j++) {
                if (scriptEvents[j].id == id) {
                    found = scriptEvents[j];
                }
            }
        }
        return found;
    }

    /**
     * ======================================================================
     * Script parser — parseEvent() + many parseX() helpers
     *
     *  Each parseX() checks one event keyword: if the line contains it, parse
     *  the arguments (parseIntList) and fill the matching ScriptEvent fields.
     *  The last part of each parser is parseTrigger(), which reads the trigger
     *  condition (immediate / after event a with result / after a and b /
     *  after any of several) into condType etc.
     * ======================================================================
     */
    private static void parseEvent(ScriptEvent ev, int index, char[][] lines) {
        // Every parser checks the same line, and each one that matches overwrites type and its
        // arguments, so a line containing several keywords keeps the values of the last matching
        // parser in this order.
        parseSetCamera(ev, index, lines);
        parseSetDialog(ev, index, lines);
        parseSetPaintHint(ev, index, lines);
        parseWait(ev, index, lines);
        parseEnd(ev, index, lines);
        parseFlashScreen(ev, index, lines);
        parseCreateEnemy(ev, index, lines);
        parseCreatePhiz(ev, index, lines);
        parseCreateUnit(ev, index, lines);
        parseSetMoveToG(ev, index, lines);
        parseSetUnitAction(ev, index, lines);
        parseSetRolePathOut(ev, index, lines);
        parseSetUnitDric(ev, index, lines);
        parseSetUnitPosXPosY(ev, index, lines);
        parseHitMoveToG(ev, index, lines);
        parseLoadgame(ev, index, lines);
    }

    /** Parse Loadgame — load the game slot given as the first argument. */
    private static void parseLoadgame(ScriptEvent ev, int index, char[][] lines) {
        // Keywords are matched as plain substrings anywhere in the line, including inside the
        // trigger text.
        if (contains(new String(lines[index]), "Loadgame")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 17;
            ev.argA = is[0];
            parseTrigger(ev, index, lines);
        }
    }

    public static boolean contains(String haystack, String needle) {
        // Case-sensitive substring test with String.indexOf.
        return haystack.indexOf(needle) >= 0;
    }

    private static void parseFlashScreen(ScriptEvent ev, int index, char[][] lines) {
        // Expects at least four values in the first group; fewer makes the array access throw
        // ArrayIndexOutOfBoundsException while the script loads.
        if (contains(new String(lines[index]), "FlashScreen")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 12;
            ev.argA = is[0];
            ev.argQ = is[1];
            ev.argB = is[2];
            ev.argJ = is[3];
            parseTrigger(ev, index, lines);
        }
    }

    private static void parseSetCamera(ScriptEvent ev, int index, char[][] lines) {
        if (contains(new String(lines[index]), "SetCamera")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 1;
            // The first value is a mode: modes 0 and 2 read an x, y pair into argK and argL, mode
            // 1 reads one value into argI, and other modes read nothing more, though all four
            // fields are still passed to setCamera.
            ev.argM = is[0];
            if (ev.argM == 0) {
                ev.argK = is[1];
                ev.argL = is[2];
            }

            if (ev.argM == 1) {
                ev.argI = is[1];
            }

            if (ev.argM == 2) {
                ev.argK = is[1];
                ev.argL = is[2];
            }

            parseTrigger(ev, index, lines);
        }
    }

    private static void parseCreateUnit(ScriptEvent ev, int index, char[][] lines) {
        if (contains(new String(lines[index]), "CreateUnit")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 0;
            ev.unitId = is[0];
            ev.argR = is[1];
            ev.argS = is[2];
            ev.argO = is[3];
            ev.argJ = is[4];
            ev.argI = is[5];
            ev.argK = is[6];
            ev.argL = is[7];
            ev.argT = is[8];
            ev.argU = is[9];
            ev.argV = is[10];
            parseTrigger(ev, index, lines);
        }
    }

    private static void parseHitMoveToG(ScriptEvent ev, int index, char[][] lines) {
        if (contains(new String(lines[index]), "Hit_move_to_g")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 15;
            ev.unitId = is[0];
            // The unit must already be registered with Game when the script loads, because its
            // startX and startY are read here at parse time, not when the event fires.
            Player player = Game.getPlayer(ev.unitId);
            int i=0;
            int j=0;
            // is[1] picks the direction, is[2] the distance
            switch (is[1]) {
                case 0:
                    i = 0;
                    j = is[2];
                    break;
                case 1:
                    i = 0;
                    j = -is[2];
                    break;
                case 2:
                    i = -is[2];
                    j = 0;
                    break;
                case 3:
                    i = is[2];
                    j = 0;
                    break;
            }

            // For example, with startX 100 and arguments direction 2, distance 16, the target
            // becomes x 84 and y startY; a direction outside 0 to 3 leaves the target at the start
            // position.
            ev.argK = player.startX + i;
            ev.argL = player.startY + j;
            ev.argA = is[3];
            ev.argB = is[4];
            ev.argC = is[6];
            ev.argD = is[5];
            parseTrigger(ev, index, lines);
        }
    }

    private static void parseSetMoveToG(ScriptEvent ev, int index, char[][] lines) {
        if (contains(new String(lines[index]), "Set_move_to_g")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 2;
            ev.unitId = is[0];
            // The grid cell is turned into coordinates once, at load time, through Game.gridToX
            // and gridToY.
            ev.argK = Game.gridToX(is[1], is[2]);
            ev.argL = Game.gridToY(is[1], is[2]);
            ev.argA = is[3];
            ev.argB = is[4];
            // Index 6 goes to argC and index 5 to argD, and dispatch passes them to moveUnitTo in
            // the order argA, argB, argD, argC.
            ev.argC = is[6];
            ev.argD = is[5];
            parseTrigger(ev, index, lines);
        }
    }

    private static void parseSetDialog(ScriptEvent ev, int index, char[][] lines) {
        if (contains(new String(lines[index]), "SetDialog")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 3;
            ev.argO = is[0];
            ev.unitId = is[1];
            ev.argP = is[2];
            ev.argQ = is[3];
            // Stored as a number here; dispatch turns it into the boolean argI == 0 for
            // showDialog.
            ev.argI = is[4];
            parseTrigger(ev, index, lines);
        }
    }

    private static void parseSetUnitAction(ScriptEvent ev, int index, char[][] lines) {
        if (contains(new String(lines[index]), "SetUnitAction")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 4;
            ev.unitId = is[0];
            ev.argP = is[1];
            ev.argQ = is[2];
            parseTrigger(ev, index, lines);
        }
    }

    private static void parseSetRolePathOut(ScriptEvent ev, int index, char[][] lines) {
        if (contains(new String(lines[index]), "SetRolePathOut")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 5;
            ev.argM = is[0];
            ev.unitId = is[1];
            ev.argD = is[2];
            ev.argQ = is[3];
            // Only mode 1 reads the extra x, y pair in argK and argL.
            if (ev.argM == 1) {
                ev.argK = is[4];
                ev.argL = is[5];
            }

            parseTrigger(ev, index, lines);
        }
    }

    private static void parseSetUnitDric(ScriptEvent ev, int index, char[][] lines) {
        if (contains(new String(lines[index]), "SetUnitDric")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 6;
            ev.unitId = is[0];
            ev.argD = is[1];
            parseTrigger(ev, index, lines);
        }
    }

    private static void parseSetUnitPosXPosY(ScriptEvent ev, int index, char[][] lines) {
        if (contains(new String(lines[index]), "SetUnitposXposY")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 7;
            ev.unitId = is[0];
            ev.argK = is[1];
            ev.argL = is[2];
            // The fourth value is optional; when absent argQ keeps its reset value.
            if (is.length >= 4) {
                ev.argQ = is[3];
            }

            parseTrigger(ev, index, lines);
        }
    }

    private static void parseSetPaintHint(ScriptEvent ev, int index, char[][] lines) {
        if (contains(new String(lines[index]), "SetPaintHint")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 8;
            ev.argQ = is[0];
            ev.argP = is[1];
            // Mode 2 shifts the layout: for example "(2,3,5,6,7,9)" gives argW 3, argP 5, argX 6,
            // argY 7, and argZ 9 because the second value is 3.
            if (ev.argQ == 2) {
                ev.argW = is[1];
                ev.argP = is[2];
                ev.argX = is[3];
                ev.argY = is[4];
                if (is[1] == 3) {
                    ev.argZ = is[5];
                }
            }

            parseTrigger(ev, index, lines);
        }
    }

    private static void parseWait(ScriptEvent ev, int index, char[][] lines) {
        // Any line containing the text "Wait" matches, so this keyword must not appear inside
        // other commands.
        if (contains(new String(lines[index]), "Wait")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 9;
            ev.delay = is[0];
            ev.argJ = is[1];
            parseTrigger(ev, index, lines);
        }
    }

    private static void parseCreatePhiz(ScriptEvent ev, int index, char[][] lines) {
        if (contains(new String(lines[index]), "Createphiz")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 10;
            ev.unitId = is[0];
            ev.argQ = is[1];
            ev.argC = is[2];
            parseTrigger(ev, index, lines);
        }
    }

    private static void parseEnd(ScriptEvent ev, int index, char[][] lines) {
        // "End" is matched as a substring, so any other keyword or argument text containing it
        // also turns the line into type 11 unless a later parser in parseEvent overrides it.
        if (contains(new String(lines[index]), "End")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            // With "delete" present, the last parenthesised group on the line is read as a list
            // into argC3.
            if (contains(new String(lines[index]), "delete")) {
                ev.argC3 = parseIntList(extractArgs(new String(lines[index]), 2));
            }

            ev.type = 11;
            ev.argQ = is[0];
            // An argQ of 0 needs only one value; any other value requires three more, read into
            // argI, argK and argL.
            if (ev.argQ != 0) {
                ev.argI = is[1];
                ev.argK = is[2];
                ev.argL = is[3];
            }

            parseTrigger(ev, index, lines);
        }
    }

    private static void parseCreateEnemy(ScriptEvent ev, int index, char[][] lines) {
        if (contains(new String(lines[index]), "CreateEnemy")) {
            int[] is = parseIntList(extractArgs(new String(lines[index]), 0));
            ev.type = 14;
            ev.argQ = is[0];
            ev.argK = is[1];
            ev.argL = is[2];
            parseTrigger(ev, index, lines);
        }
    }

    private static void parseTrigger(ScriptEvent ev, int index, char[][] lines) {
        // The trigger is the second parenthesised group, the one after the first ')'; every
        // matching keyword parser calls this, so each script line needs that group.
        int[] is = parseIntList(extractArgs(new String(lines[index]), 1));
        ev.condType = is[0];
        if (ev.condType == 1) {
            ev.condRef = is[1];
            // compare is read only when exactly three values are given; otherwise it keeps the
            // value reset() set.
            if (is.length == 3) {
                ev.compare = is[2];
            }
        }

        if (ev.condType == 2) {
            ev.condRef= is[1];
            ev.condRef2 = is[2];
        }

        if (ev.condType == -2) {
            ev.refA = is[1];
            ev.refB = is[2];
        }

        if (ev.condType == -3) {
            ev.refA = is[1];
            ev.refB = is[2];
            ev.refC = is[3];
        }

    }

    /**
     * Return the text inside a pair of parentheses: group 0 is the first pair,
     * group 1 the pair after the first ')', any other value the last pair.
     */
    public static char[] extractArgs(String line, int group) {
        int from = 0;
        int open;
        int close;
        // For example "[3]Wait(10,0)(0)" gives "10,0" for group 0 and "0" for group 1.
        if (group == 0 || group == 1) {
            if (group == 0) {
                from = 0;
            } else if (group == 1) {
                // Group 1 searches from just past the first ')', so a line with only one pair
                // finds no '(' and the substring call throws StringIndexOutOfBoundsException.
                from = line.indexOf(')') + 1;
            }

            open = line.indexOf('(', from);
            close = line.indexOf(')', from);
        } else {
            open = line.lastIndexOf('(');
            close = line.lastIndexOf(')');
        }

        // Nested parentheses are not supported: the text stops at the first ')' found after the
        // start point.
        return line.substring(open + 1, close).toCharArray();
    }

    /** Parse the number inside the first pair of square brackets. */
    public static int parseBracketInt(char[] chars) {
        // group is fixed at 0 here, so only the first-pair branch ever runs.
        int group = 0;
        String line = new String(chars);
        int from = 0;
        int open;
        int close;
        if (group == 0 || group == 1) {
            if (group == 0) {
                from = 0;
            } else if (group == 1) {
                from = line.indexOf(']') + 1;
            }

            open = line.indexOf('[', from);
            close = line.indexOf(']', from);
        } else {
            open = line.lastIndexOf('[');
            close = line.lastIndexOf(']');
        }

        // For "[12]SetCamera(...)" this returns 12; text that is not a plain integer throws
        // NumberFormatException.
        return Integer.parseInt(line.substring(open + 1, close));
    }

    public static int[] parseIntList(char[] chars) {
        StringBuffer buffer = new StringBuffer();
        int commas = 0;
        buffer.delete(0, buffer.length());

        int n;
        for (n = 0; n < chars.length; ++n) {
            if (chars[n] == ',') {
                ++commas;
            }
        }

        // One slot per comma plus one; for "4,-2,7" that is three slots, filled with 4, -2 and 7.
        int[] values = new int[commas + 1];
        n = 0;

        for (int pos = 0; pos < chars.length; ++pos) {
            if (chars[pos] != ',') {
                buffer.append(chars[pos]);
            } else {
                // No trimming is done, so a space next to a comma reaches Integer.parseInt and
                // throws NumberFormatException; an empty field between two commas also throws.
                values[n++] = Integer.parseInt(buffer.toString());
                buffer.delete(0, buffer.length());
            }

            // The last field is parsed when the final character is reached; if that character is a
            // comma the empty remainder throws, and an empty input leaves the single slot at 0.
            if (pos == chars.length - 1) {
                values[n] = Integer.parseInt(buffer.toString());
                buffer.delete(0, buffer.length());
            }
        }

        return values;
    }

    /** Read a grid of shorts: row count, column count, then the values. */
    public static short[][] readShortGrid(String path) {
        short[][] grid = null;

        StringBuffer buffer = new StringBuffer();
        try {

            // The resource is looked up through the Class object of String.
            DataInputStream stream = new DataInputStream("v".getClass().getResourceAsStream(path));

            // The first two bytes of the resource are skipped before the first 16-bit character is
            // read.
            stream.skip(2L);

            short rows = readField(buffer, stream);
            short cols = readField(buffer, stream);
            // The first two fields give the row and column counts, then values follow row by row,
            // each ended by ',' or a line break.
            grid = new short[rows][cols];

            for (int r = 0; r < rows; ++r) {
                for (int c = 0; c < cols; ++c) {
                    grid[r][c] = readField(buffer, stream);
                }
            }
            stream.close();
        } catch (IOException e) {
            ;
        }

        return grid;
    }

    /** Read a line count followed by that many lines. */
    public static char[][] readLines(String path) {
        char[][] lines = null;
        StringBuffer buffer = new StringBuffer();
        Controller list = new Controller();

        try {


            DataInputStream stream = new DataInputStream("v".getClass().getResourceAsStream(path));

            stream.skip(2L);
            // The first line holds the number of script lines that follow; a non-numeric line
            // throws NumberFormatException, which is not caught here.
            int count = Integer.parseInt(readLine(buffer, stream));

            int n;
            for (n = 0; n < count; ++n) {
                // If the resource ends early, readLine returns what it collected and the loop
                // still adds entries, so the count line decides the array size.
                list.add(readLine(buffer, stream));
            }
            stream.close();
        } catch (IOException e) {
            ;
        }

        // Built from whatever was collected even after an IOException, so a failed read yields a
        // shorter or empty array rather than null.
        lines = new char[list.size()][];

        for (int i = 0; i < lines.length; ++i) {
            lines[i] = ((String)list.get(i)).toCharArray();
        }

        return lines;
    }

    /** Read 16-bit characters up to '\r' and skip the '\n' that follows. */
    public static String readLine(StringBuffer buffer, DataInputStream stream) {
        buffer.delete(0, buffer.length());

        try {
            char ch;
            // Lines are ended by '\r' as a 16-bit character; a lone '\n' does not end a line and
            // is kept in the text.
            while ((ch = (char) readShort(stream)) != '\r') {
                buffer.append(ch);
            }

            // Skips the two bytes of the 16-bit '\n' that follows the '\r'.
            if (ch == '\r') {
                stream.skip(2L);
            }
        } catch (Exception e) {
            ;
        }

        return buffer.toString();
    }

    /** Read one little-endian 16-bit value. */
    public static short readShort(DataInputStream stream) throws IOException {
        int low = stream.read();
        int high = stream.read();
        if (low != -1 && high != -1) {
            // The low byte comes first; for example bytes 0x41 then 0x00 give 0x0041, the
            // character 'A'.
            return (short)(low & 255 | high << 8 & 0xff00);
        } else {
            throw new EOFException();
        }
    }

    /** Read a number ended by ',' or by a line break. */
    public static short readField(StringBuffer buffer, DataInputStream stream) {
        buffer.delete(0, buffer.length());

        try {
            // Fields are ended by ',' or '\r'; for "12,5\r\n" the first call returns 12 and the
            // next returns 5 and skips the '\n'.
            char ch = (char)readShort(stream);

            while (ch != '\r' && ch != ',') {
                buffer.append(ch);
                ch = (char)readShort(stream);
            }

            if (ch == '\r') {
                stream.skip(2L);
            }
        } catch (Exception e) {
            ;
        }

        // At end of stream the buffer is empty or partial, and an empty buffer makes
        // Short.parseShort throw NumberFormatException.
        return Short.parseShort(buffer.toString());
    }

    /**
     * Builds a Player straight from a CreateUnit line, without a ScriptEvent: group 0 holds the
     * unit arguments, group 1 the trigger, group 2 the last parenthesised group.
     */
    public static void spawnUnit(int index, char[][] lines) {
        if (contains(new String(lines[index]), "CreateUnit")) {
            int[] args = parseIntList(extractArgs(new String(lines[index]), 0));
            // The trigger group is reused here: its first value gates the spawn and values 1 to 3
            // set attackTimer, initialState and attackRange.
            int[] trigger = parseIntList(extractArgs(new String(lines[index]), 1));
            int[] extra = parseIntList(extractArgs(new String(lines[index]), 2));
            Player player = new Player();
            player.unitId = args[0];
            // The grid cell becomes gridX and gridY, and the pixel start position is derived from
            // those through Game.pixelX and pixelY.
            player.gridX = Game.gridToX(args[1], args[2]);
            player.gridY = Game.gridToY(args[1], args[2]);
            player.startX = Game.pixelX(player.gridX, player.gridY);
            player.startY = Game.pixelY(player.gridX, player.gridY);
            player.targetX = args[5];
            // Only a trigger of 0 creates and registers the unit; any other trigger leaves the new
            // Player unused.
            if (trigger[0] == 0) {
                player.depth = 1;
                player.mapId = (short)args[3];
                player.spawnX = args[4];
                player.speedX = player.mapId;
                player.gridX = Game.gridToX(args[1], args[2]);
                player.gridY = Game.gridToY(args[1], args[2]);
                // When the last group starts with 1, its next two values are a second grid cell
                // turned into velocityX and velocityY.
                if (extra[0] == 1) {
                    player.direction = 1;
                    player.velocityX = Game.gridToX(extra[1], extra[2]);
                    player.velocityY = Game.gridToY(extra[1], extra[2]);
                }

                // The image resource name is "hero" followed by mapId, the fourth unit argument;
                // for example 7 loads "hero7".
                Bitmap image = new Bitmap();
                image.load("hero" + player.mapId);
                player.setup(image, player.startX, player.startY, player.depth, player.speedX);
                // setup runs before these assignments and before addPlayer, so it sees the
                // position, depth and speed but not the trigger values.
                player.attackTimer = trigger[1];
                player.initialState = (byte)trigger[2];
                player.attackRange = (byte)trigger[3];
                player.onWater = Game.isOnWater(player);
                Game.addPlayer(player);
                Game.updatePlayer(player);
            }
        }

    }

    /**
     * Attaches a parenthesised list to an existing unit: group 0 names the unit and the slot kind,
     * and group 1 is stored as the list; an unknown unit id is ignored.
     */
    public static void parseSetTalk(int index, char[][] lines) {
        if (contains(new String(lines[index]), "Settalk")) {
            int[] args = parseIntList(extractArgs(new String(lines[index]), 0));
            int[] talk = parseIntList(extractArgs(new String(lines[index]), 1));
            Player player = Game.getPlayer(args[0]);
            if (player == null) {
                return;
            }

            // Kind 0 appends to talks, and args[2] becomes talkIndex.
            if (args[1] == 0) {
                // The counter is capped at 4 before indexing, so once it reaches 4 every further
                // line writes index 4 again.
                if (player.talkCount >= 4) {
                    player.talkCount = 4;
                }

                player.talks[player.talkCount] = talk;
                ++player.talkCount;
                player.talkIndex = args[2];
            }

            // Kind 1 picks a box array by args[2]: 0 fills attackBoxes using facing as the
            // counter, 1 collisionBoxes using animSet, 2 triggerBoxes using soundId, each capped
            // at index 4 like talks.
            if (args[1] == 1) {
                if (args[2] == 0) {
                    if (player.facing >= 4) {
                        player.facing = 4;
                    }

                    player.attackBoxes[player.facing] = talk;
                    ++player.facing;
                }

                if (args[2] == 1) {
                    if (player.animSet >= 4) {
                        player.animSet = 4;
                    }

                    player.collisionBoxes[player.animSet] = talk;
                    ++player.animSet;
                }

                if (args[2] == 2) {
                    if (player.soundId >= 4) {
                        player.soundId = 4;
                    }

                    player.triggerBoxes[player.soundId] = talk;
                    ++player.soundId;
                }
            }

        }
    }
}
