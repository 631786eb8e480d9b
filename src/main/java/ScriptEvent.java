/**
 * One script line: an EventScript event (type, arguments, trigger) or a ScriptManager object
 * (premises, action parameters, options).
 */
public class ScriptEvent {
    public int id;
    public byte type;
    public boolean fired;
    public boolean done;
    public boolean ready;
    public boolean disabled;
    public int result;

    //觸發條件
    public int condType;
    public int condRef;
    public int condRef2;
    public int compare;
    public int refA;
    public int refB;
    public int refC;

    //事件參數
    public int unitId;
    public int delay;
    public int argA, argB, argC, argD, argI, argJ, argK, argL, argM, argO, argP, argQ;
    public int argR, argS, argT, argU, argV, argW, argX, argY, argZ;
    public int[] argC3;

    //邏輯物件
    public int[] premises;
    public int[] params;
    public int category;
    public boolean optionEnabled;
    public int optionValue;
    public boolean effectEnabled;
    public int effectId;
    public int linkedId;
    public int extraValue;

    /** A fresh event: not fired, not done, not ready, no premises and no delete list. */
    public void reset() {
        // Only these five fields change. id, type, disabled and the arguments keep their values,
        // so a reused event keeps its setup.
        fired = false;
        done = false;
        ready = false;
        premises = null;
        argC3 = null;
    }

    public void init() {
        reset();
    }
}
