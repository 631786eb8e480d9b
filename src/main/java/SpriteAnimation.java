/*
 * Loads a binary sprite description from resources and draws its current animation frame with MIDP
 * Graphics. readData checks an eight-byte header, then reads up to two image names, a table of
 * source regions, a table of frames (each a bounding box plus a list of placed regions) and a
 * table of sequences (each a header plus ordered frame steps). place and moveTo set the draw
 * position and advance the step index once per call, while draw only renders the frame at that
 * index, so animation speed follows how often place is called. Each part is drawn through the
 * static drawRegion, which turns a posture number into a Sprite transform and trims the source
 * rectangle to the image.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精靈動畫
 *  讀取精靈文件，播放精靈動畫
 */
public class SpriteAnimation{
    /**
     * Always two slots after readData; a region draws from slot 1 when bit 0x4000 of its first
     * value is set, else from slot 0.
     */
    public Image[] images = null;       //影像資源
    public int layer;                   //渲染層

    //resource tables
    public short[][] regions = null;
    public byte[][] frameData = null;
    public byte[][][] frameParts = null;
    public byte[][] sequences = null;
    public byte[][][] sequenceFrames = null;

    //position
    private int frameIndex = 0;
    private int lastSequence = 0;
    private int sequence = 0;
    public int x, y;    // 繪製位置
    //clip
    private Rect clip;
    private boolean visible = true;
    /**
     * A value of -1 turns the countdown in draw off.
     */
    private byte pauseTimer;
    //flag
    private boolean animating = true;

    public SpriteAnimation(boolean _v,int _layer){
        visible = _v;
        layer = _layer;
        pauseTimer = -1;
    }

    public boolean readData(DataInputStream in){
        // The first five bytes must spell JCANI and the next three 020; on a mismatch a message is
        // printed and false is returned before any table is built.
        byte[] head = { 'J', 'C', 'A', 'N', 'I'};
        byte[] version = {'0','2','0'};

        //讀取宣告
        byte[] buffer = new byte[8];
        try{
            in.read(buffer);
            for ( int i = 0; i < head.length; i++ ){
                if ( head[i] != buffer[i] ){
                    System.out.println("精灵文件版本错误");
                    return false;
                }
            }
            for ( int i = 0; i < version.length; i++ ){
                if ( version[i] != buffer[5+i] ){
                    System.out.println("精灵文件版本错误");
                    return false;
                }
            }

            //讀取影像資料
            images = new Image[2]; //讓圖片永遠保持2張
            // The count is a signed byte, and each UTF name is joined to the /zhou prefix to form
            // a resource path. A count above two overruns the two-slot array, and the exception
            // makes readData return false.
            byte imgCount = in.readByte();
            for ( int i = 0; i < imgCount; i++ ){
                String fileName = in.readUTF();

                //讀取圖片
                StringBuffer sb = new StringBuffer();
                sb.append("/zhou").append(fileName);
                fileName = sb.toString();
                images[i] = Image.createImage(fileName);
            }

            //讀取矩形表
            regions = new short[in.read()][4];
            for ( int i = 0; i < regions.length; i++ ){
                regions[i][0] = in.readShort();
                regions[i][1] = in.readShort();
                regions[i][2] = in.readShort();
                regions[i][3] = in.readShort();
            }

            //讀取影格表
            frameData = new byte[in.read()][8];
            frameParts = new byte[frameData.length][][];
            for ( int i = 0; i < frameData.length; i++ ){
                //影格表
                frameData[i][0] = in.readByte();
                frameData[i][1] = in.readByte();
                frameData[i][2] = in.readByte();
                frameData[i][3] = in.readByte();
                frameData[i][4] = in.readByte();
                frameData[i][5] = in.readByte();
                frameData[i][6] = in.readByte();
                frameData[i][7] = in.readByte();

                //影格組成表
                frameParts[i] = new byte[in.read()][4];
                for ( int j = 0; j < frameParts[i].length; j++ ){
                    frameParts[i][j][0] = in.readByte();
                    frameParts[i][j][1] = in.readByte();
                    frameParts[i][j][2] = in.readByte();
                    frameParts[i][j][3] = in.readByte();
                }
            }

            //讀取動畫序列表
            sequences = new byte[in.read()][4];
            sequenceFrames = new byte[sequences.length][][];
            for ( int i = 0; i < sequences.length; i++ ){
                //動畫
                sequences[i][0] = in.readByte();
                sequences[i][1] = in.readByte();
                sequences[i][2] = in.readByte();
                sequences[i][3] = in.readByte();

                //影格順序
                sequenceFrames[i] = new byte[in.read()][2];
                for ( int j = 0; j < sequenceFrames[i].length; j++ ){
                    sequenceFrames[i][j][0] = in.readByte();
                    sequenceFrames[i][j][1] = in.readByte();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean load(String name){
        System.out.println(new StringBuffer().append("load:").append(name).toString());
        //reset vars
        reset();
        // reset runs first, so a failed parse leaves the tables null rather than mixed with the
        // previous sprite's; load returns true whatever readData returned.
        InputStream in = "a".getClass().getResourceAsStream(new StringBuffer().append("/zhou/").append(name).toString());
        DataInputStream _in = new DataInputStream(in);
        readData(_in);
        try{_in.close();}catch (IOException e){e.printStackTrace();}
        in = null;
        // updateClip reads the first step of sequence 0, so it needs the tables readData builds.
        updateClip();

        System.out.println(new StringBuffer().append("载入").append(name).toString());
        return true;
    }

    private void updateClip(){
        // The clip rectangle is placed at (-100, -100) and takes the width and height of the frame
        // at the current step.
        int x = -100;
        if(sequenceFrames == null){
            x = 100;
        }
        int frame = unsignedByte(sequenceFrames[sequence][frameIndex][0]);
        int y = -100;
        int w = frameData[frame][2] - frameData[frame][0];
        int h = frameData[frame][3] - frameData[frame][1];
        clip = new Rect(x, y, w, h);
    }

    private void updateBounds(){
        int frame = unsignedByte(sequenceFrames[sequence][frameIndex][0]);
        int x, y, w, h;
        try{
            x = this.x + frameData[frame][0];
            y = this.y + frameData[frame][1];
            w = frameData[frame][2] - frameData[frame][0];
            h = frameData[frame][3] - frameData[frame][1];
        }catch (RuntimeException e){

        }
    }

    public void reset(){
        //position
        frameIndex = 0;
        lastSequence = 0;
        sequence = 0;

        //release resource
        if ( regions != null ){
            regions = null;
        }
        if ( frameData != null ){
            frameData = null;
        }
        if ( frameParts != null ){
            for ( int i = 0; i < frameParts.length; i++ ){
                frameParts[i] = null;
            }
            frameParts = null;
        }
        if ( sequences != null ){
            sequences = null;
        }
        if ( sequenceFrames != null ){
            for ( int i = 0; i < sequenceFrames.length; i++ ){
                sequenceFrames[i] = null;
            }
            sequenceFrames = null;
        }
    }

    public int nextFrame(int seq, int frame){
        // Wraps to 0 after the last step; a three-step sequence goes 0, 1, 2, 0.
        return frame < sequenceFrames[seq].length - 1 ? frame + 1 : 0;
    }

    public void draw(Graphics g){
        // Any other value drops by one per draw and hides the sprite at 0: starting from 3, three
        // more draws render and the fourth hides it.
        if ( pauseTimer != -1 ){
            if ( pauseTimer > 0 ){
                pauseTimer--;
            }else{
                visible = false;
            }
        }
        if ( !visible ){
            return;
        }
        if (animating){

            // setSequence can switch to a shorter sequence without rewinding, so an index past its
            // end is reset here instead of throwing.
            if(frameIndex > sequenceFrames[sequence].length - 1){
                frameIndex=0; //安全措施
            }

            int frame = unsignedByte(sequenceFrames[sequence][frameIndex][0]);
            //draw frame
            for ( int i = 0; i < frameParts[frame].length; i++ ){
                // region, offsetX/Y, flipX/Y, transform
                byte[] f = frameParts[frame][i];
                short[] r = regions[unsignedByte(f[0])];
                // The flag byte's low four bits pick the transform through mapTransform; bits 0x10
                // and 0x20 mark flips on the x and y axes.
                byte transform = mapTransform(f[3] & 0x0f);
                int flipX = f[3] & 0x10;
                int flipY = f[3] & 0x20;
                byte offX = f[1];
                byte offY = f[2];
                // On a flipped axis the signed offset is moved by 256 toward the other sign: 10
                // becomes -246 and -10 becomes 246.
                int offsetX = flipX == 0 ? offX : offX > 0 ? offX-256 : offX+256;
                int offsetY = flipY == 0 ? offY : offY > 0 ? offY-256 : offY+256;
                int x = this.x + offsetX;
                int y = this.y + offsetY;
                // The low 12 bits of r[0] give a source x up to 4095, and bit 0x4000 selects the
                // second image.
                int img = (r[0] & 0x4000) == 0 ? 0 : 1;
                drawRegion(g, images[img],
                        x,
                        y,
                        r[0] & 0x0FFF, r[1], r[2], r[3], Graphics.TOP | Graphics.LEFT,
                        transform );
            }
        }
            updateBounds();

    }

    /**
     * Keeps the current sequence, so each call only moves the sprite and advances one step.
     */
    public void moveTo(int nowX, int nowY){
        place(nowX,nowY,sequence);
    }

    /**
     * Stores the position and sequence, restarts at step 0 when the sequence changed, then
     * advances one step. After switching to a four-step sequence the index is therefore 1, not 0;
     * a one-step sequence stays at 0.
     */
    public void place(int nowX, int nowY, int sq){
        x = nowX;
        y = nowY;
        lastSequence = sequence;
        sequence = sq;
        if (lastSequence != sequence){
            rewind();
        }
        frameIndex = nextFrame(sq, frameIndex);
    }

    /**
     * Unlike place, this neither rewinds nor advances; draw resets an index that is out of range.
     */
    public void setSequence(int sq){
        sequence = sq;
    }

    public void setPosition(int x, int y){
        this.x = x;
        this.y = y;
    }

    public void rewind(){
        frameIndex = 0;
    }

    //將影格的變換旗標轉為drawRegion使用的姿勢編號
    private final byte mapTransform(int fx){
        // Flag values 0, 4, 6 and 2 become postures 0 to 3; any other value falls back to 0,
        // drawing without a transform.
        switch(fx){
            case 0:
                return 0;
            case 4:
                return 1;
            case 6:
                return 2;
            case 2:
                return 3;
        }
        return 0;
    }

    public static int unsignedByte(byte b){
        // Maps a signed byte to 0..255, so -1 becomes 255 and table indices above 127 work.
        if ( b < 0 ){
          return b&0xFF;
        }
        return b;
    }

    public static void drawRegion(Graphics g,Image src, int x,int y, int src_x,int src_y,int w,int h, int anchor,int posture){ //anchor:錨點, posture:位置姿勢
        //將位置姿勢變數轉換為drawRegion的變換值
        int mirror=0;
        // Maps the posture numbers from mapTransform onto the MIDP Sprite transform constants.
        switch(posture){
            case 0:
                mirror=0;
                break;
            case 1:
                mirror=javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                break;
            case 2:
                mirror=javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                break;
            case 3:
                mirror=javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                break;
        }

        // Nothing is drawn for an empty size or a negative source corner.
        if( w <= 0 || h <= 0 || src_x < 0 || src_y < 0){
            System.out.println("????????????????????fuck~~!");
            return;
        }

        //防止X軸超出圖片範圍
        if(src_x+w > src.getWidth()){
            w = src.getWidth()-src_x;
        }
        //防止Y軸超出圖片範圍
        if(src_y+h > src.getHeight()){
            h = src.getHeight()-src_y;
        }

        // The clip is set to a fixed 240 by 320 area before each draw, replacing any clip set
        // earlier on g, such as the one from TextBox.drawPage.
        g.setClip(0,0,240,320);
        g.drawRegion(src, src_x, src_y, w, h, mirror, x, y, anchor);
    }
}
