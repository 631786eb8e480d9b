/**
 * 【玩家共用物件類別】
 */
public class Player {
    /**
     * setup writes the start position here and copies it into curX/curY and originX/originY, so
     * right after setup all three pairs are equal.
     */
    public int startX;
    public int startY;
    public int curX;
    public int curY;

    //地圖相關
    public Bitmap scene;
    public  int depth;
    public int speedX;
    /**
     * Set from the scene's size by setup only when a scene is given; otherwise the previous
     * values, 0 on a new Player, remain.
     */
    public int sceneWidth;
    public int sceneHeight;
    public int originX;
    public int originY;
    /**
     * Receives the pendingState value held when setup runs, just before setup resets pendingState
     * to 0.
     */
    public int prevState;
    public byte moveDir;
    public byte shieldLevel;
    public boolean grounded;
    public byte attackRange;
    public int attackTimer;
    public int pendingState;
    public byte initialState;

    //戰鬥用共通狀態
    public int lives;
    public int score;
    public int coins;
    public boolean invincible;
    public int targetX;     //目標座標
    public int targetY;
    public int targetIndex;
    public int actionPasses;
    public String label;

    //旗標
    public int spawnX;
    public int talkIndex;
    public int unitId;
    public int gridY;
    public int gridX;
    public byte direction;
    public int velocityX;
    public int velocityY;
    public boolean onLadder;
    public boolean onWater;
    public int stepFrames;
    public int idleFrame;
    public int walkFrame;
    public int jumpFrame;
    public int hurtFrame;
    //血
    public int maxEnergy;
    public int energy;
    public int power;
    public int level;
    //能力值（依 ScriptManager.checkStat 的順序）
    public int strength;
    public int defense;
    public int agility;
    public int luck;
    public int intellect;
    public int spirit;
    public int charm;
    public int fame;
    public int gold;
    public int experience;
    public int reputation;
    public int karma;
    public int destX;
    public int destY;
    public int moveSpeed;
    public int arriveDir;
    public int keyUp;
    public int keyDown;
    public int keyLeft;
    public int keyRight;
    public int keyFire;
    public int holdFrames;
    public int delay;
    public int pauseFrames;
    public boolean flipped;
    public byte eventType;
    public int actionSeq;

    //用於整合輸入→人物動作
    public Controller controller;

    public boolean dead;

    //以下為地圖旗標

    //移動目標格
    public int goalCol;
    public int goalRow;
    //碰撞檢驗用範圍
    public int tileW;
    public int tileH;
    //計數器
    public int tileCount;
    //計時器
    public int frameTimer;
    //種類ID
    public short mapId;
    //狀態鎖定
    public boolean locked;
    //對話數
    public byte talkCount;
    //對話
    public int[][] talks;
    //朝向
    public byte facing;
    //攻擊框
    public int[][] attackBoxes;
    //動畫ID
    public byte animSet;
    //行動判定範圍
    public int[][] collisionBoxes;
    //聲音No.
    public byte soundId;
    //行動範圍外（無效判定）
    public int[][] triggerBoxes;
    //道具內容
    public short bonus;
    //道具倍數
    public short bonusTime;
    //道具得分
    public short bonusScore;

    /**
     * 建構與初始化
     */
    public Player() {
        // Only the fields assigned here differ from Java defaults after construction; all others
        // stay 0, false or null until setup or other code sets them. The target fields start at
        // -99 rather than 0.
        lives = 1;
        score = 0;
        targetX = -99;
        targetY = -99;
        targetIndex = -99;
        // Frame numbers and the step count start at these fixed values; maxEnergy is 100 but
        // energy itself starts at 0.
        stepFrames = 12;
        idleFrame = 11;
        walkFrame = 14;
        jumpFrame = 13;
        hurtFrame = 15;
        maxEnergy = 100;
        level = 1;
        keyUp = 0;
        keyDown = 0;
        keyLeft = 0;
        keyRight = 0;
        keyFire = 0;
        attackRange = 8;
        // Each table gets four null rows; a row must be assigned before it is read, and indices
        // outside 0 to 3 throw.
        attackBoxes=new int[4][];
        talks=new int[4][];
        triggerBoxes=new int[4][];
        collisionBoxes=new int[4][];
    }

    /**
     * Places the player on scene sc at the given layer: the start, current and origin positions
     * all become (startX, startY), and the attack timer and pending state restart at 0.
     */
    public void setup(Bitmap sc, int startX, int startY, int layer, int u) {
        //原始X
        this.startX = startX;
        //開始Y
        this.startY = startY;
        //現在位置Ｘ
        this.curX = this.startX;
        //現在位置Ｙ
        this.curY = this.startY;
        //原始位置Ｘ
        this.originX = this.startX;
        //原始位置Ｙ
        this.originY = this.startY;
        //前次狀態
        this.prevState = pendingState;
        //層
        this.depth = layer;
        //指定地圖
        this.scene = sc;
        //攻擊計時器
        this.attackTimer = 0;
        //等待狀態=0
        this.pendingState = 0;

        // A null scene still gets the position and layer stored; only the size lookup is skipped.
        if (this.scene == null) {
            return;
        }
        //地圖寬度
        this.sceneWidth = this.scene.getWidth();
        //地圖高度
        this.sceneHeight = this.scene.getHeight();
    }

}
