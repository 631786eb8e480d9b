/*
 * Loads scripted events from a text resource and runs them each time processAll is called. load
 * reads the resource's lines, passes each one to two EventScript parsers, and turns every line
 * containing "Premiss" into a ScriptEvent with premise ids, an action array and options, kept in
 * the shared static objects array. processAll walks those events in order. An event that is not
 * disabled or done, and whose premises are all done, is executed: type codes below 100 test a
 * condition and listed codes of 100 and up perform a game action. An event whose execution returns
 * true is marked done, which may instead reset it or also complete a linked event. processAll does
 * nothing until load has filled objects.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ScriptManager {
    /**
     * Events parsed by load. Only the first objectCount entries are filled; the rest of the array
     * stays null.
     */
    public static ScriptEvent[] objects;
    public static int objectCount;

    public static void processAll()  {
        if (objects == null)
            return;
        
        // Events run in array order and premises are checked live, so an event marked done early
        // in a pass can let a later event that lists it as a premise run in the same pass.
        for (int i = 0; i < objectCount; i++) {
            if (isReady(objects[i]))
                if (execute(objects[i]))
                    markDone(objects[i]);
        }
    }

    private static boolean isReady(ScriptEvent event)  {
        return checkDependencies(event);
    }

    // An event becomes ready once every premise event has been completed.
    private static boolean checkDependencies(ScriptEvent event)  {
        if (event.disabled)
            return false;
        
        if (event.done)
            return false;
        
        // ready is cached. Once it is set, premises are not checked again until markDone or
        // resetObjects clears it.
        if (event.ready)
            return true;
        
        boolean flag = true;
        if (event.premises != null) {
            for (int i = 0; i < event.premises.length; i++) {
                if (!isDone(event.premises[i]))
                    flag = false;
            }
        }
        
        if (!flag)
            return false;
        else {
            event.ready = true;
            return true;
        }
    }

    private static boolean isDone(int id)  {
        return findById(id).done;
    }

    /**
     * Condition types 0 to 8 return the tested result, so the event completes only when the
     * condition holds. Listed action types of 100 and up return true after acting, so they
     * complete on their first run. params[0] is the type code itself, so arguments start at
     * params[1]. Unlisted types, such as 108, return false and keep the event pending.
     */
    private static boolean execute(ScriptEvent event){
        boolean flag = false;
        if (event.params == null){
            System.out.println("oH,my,god~!Err");
            return false;
        }
        switch(event.type) {
        	case 0:
        		flag = checkTable(event.params[1], event.params[2]);
        		break;

        	case 1:
        	case 2:
        		flag = Game.checkCondition(event.params[1], event.params[2], event.params[3], event.params[4], event.params[5], event.params[6], event.params[7]);
        		break;

        	case 3:
        		flag = checkGroup(event.params[1], event.params[2]);
        		break;

        	case 4:
        		flag = isSet(event.params[1]);
        		break;

        	case 5:
        		flag = checkValue(event.params[1], event.params[2]);
        		break;

        	case 6:
        		flag = Game.checkState(event.params[1], event.params[2]);
        		break;

        	case 7:
        		flag = checkStat(event.params[1], event.params[2], event.params[3]);
        		break;

        	case 8:
        		flag = allDone(event.params);
        		break;

        	case 100: 
        		flag = true;
        		// params[2] == 1 is passed as a boolean; for any other value Game.eventActive is
        		// cleared right after the start call.
        		Game.startEvent(event.params[1], event.params[2] == 1, event.params[3], event.params[4], event.params[5]);
        		if (event.params[2] != 1)
        		    Game.eventActive = false; 
        		break;

        	case 101: 
        		flag = true;
        		Game.runAction(event.params[1], event.params[2], event.params[3], event.params[4], event.params[5]);
        		break;

        	case 102: 
        		flag = true;
        		Game.applyChange(event.params[1], event.params[2], event.params[3], event.params[4]);
        		break;

        	case 103: 
        		flag = true;
        		Game.playEffect(event.params[1], event.params[2], event.params[3], event.params[4], event.params[5], event.params[6]);
        		break;

        	case 104: 
        		flag = true;
        		Game.setObjectState(event.params[1], event.params[2], event.params[3], event.params[3], event.params[4] == 0);
        		break;

        	case 105: 
        		flag = true;
        		Game.createUnit(event.params[1], event.params[2], event.params[3], event.params[4], event.params[5], event.params[6], event.params[7], event.params[8], event.params[9], event.params[10], event.params[11]);
        		break;

        	case 106: 
        		flag = true;
        		Game.setValue(event.params[1], event.params[2]);
        		break;

        	case 107: 
        		flag = true;
        		addTalk(event.params);
        		break;

        	case 109: 
        		resetObjects(event.params);
        		flag = true;
        		break;

        		default:
        			break;
        	}
        return flag;
    }

    /**
     * params[1] selects the player, params[2] is the talkIndex, and the entry is params[3..]. For
     * example, an array of length 8 yields a 5-element entry.
     */
    public static void addTalk(int params[]) {
        Player player = Game.getPlayer(params[1]);
        // talkCount is clamped to 4, so talks needs at least five slots. Once full, each append
        // overwrites slot 4.
        if (player.talkCount >= 4)
            player.talkCount = 4;
        
        int[] entry = new int[params.length - 3];
        System.arraycopy(params, 3, entry, 0, entry.length);
        if (entry[0] != -1 || player.talkCount == 0) {
            player.talks[player.talkCount] = entry;
            player.talkCount++;
            player.talkIndex = params[2];
        } else {
        	// Reuse every slot marked with -1; append only when none was free.
        	boolean flag = false;
        	for (int j = 0; j < player.talkCount; j++) {
        	    if (player.talks[j][0] != -1)
        	        continue;
        	    
        	    flag = true;
        	    // Every reused slot gets the same entry array, so those slots share one object.
        	    // talkIndex is left unchanged on this path.
        	    player.talks[j] = entry;
        	}
        	
        	if (!flag) {
        	    player.talks[player.talkCount] = entry;
        	    player.talkCount++;
        	    player.talkIndex = params[2];
        	}
        }
    }

    // linkedId: 0 = none, 1 = reset this event and its premises, otherwise complete the linked event too.
    public static void markDone(ScriptEvent event) {
        // The effect plays before the done state is written, with effectId as the third argument.
        if (event.effectEnabled)
            Game.playEffect(0, 0, event.effectId, 0, 0, 0);
        
        event.done = true;
        if (event.linkedId != 0) {
            if (event.linkedId == 1) {
            	// Clearing done and ready lets this event run again once its premises complete
            	// again, and clearing them on each premise makes those premises wait and run again
            	// too.
            	event.done = false;
            	event.ready = false;
            	for (int j = 0; event.premises != null && j < event.premises.length; j++) {
            	    ScriptEvent script1 = findById(event.premises[j]);
            	    script1.done = false;
            	    script1.ready = false;
            	}
            } else {
            	event.done = true;
            	// The linked event is completed along with this one, so events listing it as a
            	// premise can become ready.
            	ScriptEvent script = findById(event.linkedId);
            	script.done = true;
            	event.ready = true;
            	script.ready = true;
            }
        }
    }

    /**
     * i picks the hero stat and j is the minimum; for example, i = 9 and j = 100 is true when gold
     * is at least 100. An unknown i gives false, as does a null hero.
     */
    public static boolean checkStat(int i, int j, int k) {
        if (Game.hero == null)
            return false;
        
        switch (i) {
	        case 0:
	            return Game.hero.level >= j;
	        case 1:
	            return Game.hero.strength >= j;
	        case 2:
	            return Game.hero.defense >= j;
	        case 3:
	            return Game.hero.agility >= j;
	        case 4:
	            return Game.hero.luck >= j;
	        case 5:
	            return Game.hero.intellect >= j;
	        case 6:
	            return Game.hero.spirit >= j;
	        case 7:
	            return Game.hero.charm >= j;
	        case 8:
	            return Game.hero.fame >= j;
	        case 9:
	            return Game.hero.gold >= j;
	        case 10:
	            return Game.hero.experience >= j;
	        case 11:
	            return Game.hero.reputation >= j;
	        case 12:
	            return Game.hero.karma >= j;
	        default:
	            return false;
            }
    }

    public static boolean checkTable(int i, int j) {
        return EventScript.explored[i][j];
    }

    public static boolean checkGroup(int i, int j) {
        // A j of 3 accepts any non-zero group. For example, extraBytes[i] = 2 with j = 3 gives true.
        if (j == 3 && EventScript.extraBytes[i] != 0)
            return true;
        
        return EventScript.extraBytes[i] == j;
    }

    public static boolean isSet(int i) {
        return EventScript.flags[i];
    }

    /**
     * A zero byte counts as unset and never matches. For dataBytes[i] = 5, j = 0 and j = 5 give
     * true and j = 3 gives false.
     */
    public static boolean checkValue(int i,int j) {
        if (EventScript.dataBytes[i] == 0)
            return false;
        
        if (j == 0)
            return true;
        
        return EventScript.dataBytes[i] == j;
    }

    public static void resetObjects(int params[]) {
        // Index 0 holds the type code, so ids start at 1. Each listed event has done and ready
        // cleared, so it waits for its premises again.
        for (int j = 1; j < params.length; j++) {
        	ScriptEvent script1 = findById(params[j]);
        	script1.done = false;
        	script1.ready = false;
        }
    }

    /**
     * Checks ids params[1..]. With only the type code present, the result is true.
     */
    public static boolean allDone(int params[]) {
        for (int j = 0; j < params.length - 1; j++)
            if (!findById(params[j + 1]).done)
                return false;
        
        return true;
    }

    /**
     * Scans every event and keeps the last match, so with duplicate ids the later event wins.
     * Returns null if none matches or load has not run.
     */
    private static ScriptEvent findById(int id) {
    	ScriptEvent script = null;
        if (objects != null) {
            for (int j = 0; j < objectCount; j++)
                if (objects[j].id == id)
                    script = objects[j];
            
        }
        return script;
    }

    /**
     * objects is sized from the count in the resource header, not from the number of lines read.
     * parseObject fills it only for lines containing Premiss, after spawnUnit and parseSetTalk
     * have seen the same line.
     */
    public static void load(String s){
        char script[][] = readEntries(s);
        objects = new ScriptEvent[countEntries(s, 1)];
        objectCount = 0;
        if (script != null) {
            for (int j = 0; j < script.length; j++) {
        	    EventScript.spawnUnit(j, script);
        	    EventScript.parseSetTalk(j, script);
        	    parseObject(j, script);
            }
        }
    }

    /**
     * Opens the resource again, skips its first two bytes and returns the first field as the
     * count. The result is 0 if reading fails before that field is read.
     */
    public static int countEntries(String s, int index){
        StringBuffer buffer = new StringBuffer();
        short count = 0;
        try {
            Class cls = "v".getClass();
            DataInputStream stream = new DataInputStream(cls.getResourceAsStream(s));
            stream.skip(2L);
            count = EventScript.readField(buffer, stream);
            stream.close();
            return count;
        } catch(IOException ioexception) {
            return count;
        }
    }

    /**
     * After the two skipped bytes and the header field, one line holds the line count and that
     * many lines follow. An IOException ends reading but keeps the lines already read, so the
     * result can be shorter than the count.
     */
    private static char[][] readEntries(String s){
        char script[][] = null;
        StringBuffer buffer = new StringBuffer();
        Vector vector = new Vector();
        try {
            Class cls = "v".getClass();
            DataInputStream stream = new DataInputStream(cls.getResourceAsStream(s));
            stream.skip(2L);
            EventScript.readField(buffer, stream);
            int i = Integer.parseInt(EventScript.readLine(buffer, stream));
            for (int j = 0; j < i; j++) {
                String s1 = EventScript.readLine(buffer, stream);
                vector.addElement(s1);
            }
            stream.close();
        } catch(IOException ignored) {
        	;
        }
        script = new char[vector.size()][];
        for (int k = 0; k < script.length; k++) {
            String s2 = (String)vector.elementAt(k);
            script[k] = s2.toCharArray();
        }
        return script;
    }

    /**
     * Returns the first event with the id, unlike findById, which keeps the last match. Returns
     * null when none matches or load has not run.
     */
    public static ScriptEvent getById(int id) {
        if (objects != null) {
            for (int j = 0; j < objectCount; j++)
                if (objects[j].id == id)
                    return objects[j];
            
        }
        return null;
    }

    /**
     * Three argument lists are taken from the line: premises, action and options. premises[0] is
     * the premise count and the ids follow; for example, [2, 5, 7] gives premises {5, 7}. A count
     * of 0 makes the event ready at once and leaves premises null.
     */
    private static void parseObject(int i, char[][] script) {
        if (EventScript.contains(new String(script[i]), "Premiss")) {
            int premises[] = EventScript.parseIntList(EventScript.extractArgs(new String(script[i]), 0));
            int action[] = EventScript.parseIntList(EventScript.extractArgs(new String(script[i]), 1));
            int options[] = EventScript.parseIntList(EventScript.extractArgs(new String(script[i]), 2));
            objects[objectCount] = new ScriptEvent();
            objects[objectCount].init();
            objects[objectCount].id = EventScript.parseBracketInt(script[i]);
            if (premises[0] == 0) {
                objects[objectCount].ready = true;
            } else {
        	    objects[objectCount].premises = new int[premises[0]];
                for (int i1 = 0; i1 < objects[objectCount].premises.length; i1++)
                    objects[objectCount].premises[i1] = premises[i1 + 1];
            }
            // Codes below 100 are category 0 and the rest category 1, matching the condition and
            // action ranges in execute.
            if (action[0] < 100)
                objects[objectCount].category = 0;
            else
        	    objects[objectCount].category = 1;
            // The byte cast keeps codes up to 127 unchanged. params keeps the whole action array,
            // so params[0] equals the type code.
            objects[objectCount].type = (byte)action[0];
            objects[objectCount].params = action;
            // options holds, in order, the option flag, option value, effect flag, effect id and
            // linkedId, with an optional sixth extraValue. At least five entries are needed.
            objects[objectCount].optionEnabled = options[0] != 0;
            objects[objectCount].optionValue = options[1];
            objects[objectCount].effectEnabled = options[2] != 0;
            objects[objectCount].effectId = options[3];
            objects[objectCount].linkedId = options[4];
            if (options.length > 5)
        	    objects[objectCount].extraValue = options[5];
            objectCount++;
        }
    }
}
