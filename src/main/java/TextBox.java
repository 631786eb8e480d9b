/*
 * Reads one tagged message from a resource of two-byte little-endian characters, breaks it into
 * lines that fit a width in a given Font, and draws it a page at a time. layoutText runs the steps
 * in the needed order: loadEntry sets text, then wrapText derives line width, line height and
 * lines per page from the font and view size, counts the lines, sizes lines and fills it, and
 * pageIndex returns to 0. Mode 0 breaks at any character, letting an overflowing punctuation mark
 * stay on the line; mode 1 breaks at spaces. drawPage reads lines and the layout fields, so it
 * needs a completed wrapText.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox {

    /**
     * 文章內容
     */
    private char[] text;
    /**
     * 消息頭字符
     */
    public static final char[] headerKeys = {'H', 'A', 'S', 'D', 'I', 'G', 'C'};
    /**
     * 消息括起字符
     */
    public static final char[] brackets = {'[', ']'};
    /**
     * 最大列寬
     */
    private int maxLineWidth;

    /**
     * 行距
     */
    private int lineHeight;
    /**
     * 顯示限制
     */
    private int viewHeight;
    /**
     * 分行模式
     */
    private int wrapMode;
    /**
     * 保存文章中的每行
     */
    public String[] lines;

    private short lineStep = 0;
    /**
     * 總共有幾頁
     */
    public int pageCount = 0;
    /**
     * 每頁幾行
     */
    private short linesPerPage = 0;
    /**
     * 總共幾行
     */
    private short totalLines = 0;
    /**
     * 頁數索引
     */
    public int pageIndex;


    /**
     * Width of "ww" in the current font, which wrapText takes off the view width.
     */
    private int charWidth;

    /**
     * Both ASCII and full-width marks count; mode 0 lets these end a full line, and mode 1 also
     * breaks right after them.
     */
    private static final char[] punctuation = {',', '.', '/', '?', ';', '\'',':','!', '，', '。', '/', '？', '；', '：', '！' ,'”','、'};

    /**
     * 建構--i:行距
     */
    public TextBox(int i) {
        this(i, 0);
    }

    /**
     * 建構
     *
     * @param i        行距
     * @param wrapMode 分行模式 0：依字元分行 1：依空格分行
     */
    public TextBox(int i, int wrapMode) {
        // This line height only lasts until wrapText, which replaces it with the font's height.
        lineHeight = i;
        this.wrapMode = wrapMode;
    }

    /**
     * 排版文章
     *
     * @param fileName 文章庫
     * @param key      取哪種文章(headerKeys的索引)
     * @param id       哪一則文章
     */
    public void layoutText(String fileName, int key, int id, Font font, int maxLineWidth, int viewWidth, int viewHeight) {
        // wrapText reads the text loaded here, and drawPage reads the lines wrapText builds, so
        // the calls must stay in this order.
        loadEntry(fileName, key, id);
        wrapText(font, maxLineWidth, viewWidth, viewHeight);
        pageIndex = 0;
    }

    /**
     * 行數計算//計算文章有幾行
     *
     * @param string 原字元數組
     * @param width  行寬
     * @return 行數
     */
    public short countLines(Font font, char[] string, int width) {
        // The parameters string and width are ignored. The method uses the fields text and
        // maxLineWidth, so it has to stay in step with wrapText's mode-0 rules. Mode 1 carries
        // words to the next line, so its lines are counted by wrapping them.
        if (wrapMode == 1) {
            // Mode 1 wraps for real into an array with one slot per character plus one and returns
            // that count; wrapText then allocates lines again and wraps a second time.
            lines = new String[text.length + 1];
            return fill(font);
        }
        short lineCount = 0;
        //StringBuffer存儲一行的內容
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < text.length; i++) {
            //遇到"\n"或"/n"就換行
            if (i < text.length - 1 && text[i + 1] == 'n' && (text[i] == '\\' || text[i] == '/')) {
                //如果是換行開始下一行計算
                sb.delete(0, sb.length());
                // A break marker is two characters, a backslash or slash followed by n, and i++
                // skips the n; consecutive markers count empty lines.
                lineCount++;
                i++;
            } else {
                //新增一字至此行
                sb.append(text[i]);
                //超過最大寬度（換行）
                if (font.stringWidth(sb.toString()) > maxLineWidth) {
                    //換行處理-----標點符號留在本行，其他字元擠到下行
                    if (isPunctuation(sb.charAt(sb.length() - 1))) {
                        // An overflowing punctuation mark ends the current line and the next
                        // starts empty; any other character opens the next line. With room for ten
                        // characters, an eleventh '，' stays on line one, while an eleventh letter
                        // starts line two.
                        sb.delete(0, sb.length());
                    } else {
                        sb.deleteCharAt(sb.length() - 1);
                        //新行的開始
                        sb.delete(0, sb.length());
                        sb.append(text[i]);
                    }
                    //行數+1
                    lineCount++;
                }
                //最後一字
                if (i == text.length - 1 && sb.length() > 0) {
                    // The unfinished last line is counted too, also when it is only the character
                    // that overflowed. If the text ends with a break marker, nothing extra is
                    // counted.
                    lineCount++;
                }
            }
        }//迴圈結束
        return lineCount;
    }

    /**
     * 讀取消息內容
     *
     * @param fileName 消息檔案名稱
     * @param key      要取的消息標記
     * @param id       要取的消息ID
     */
    public void loadEntry(String fileName, int key, int id) {
        // After two leading bytes are skipped, each entry is a header ended by ']', whose second
        // character is the key letter and whose remaining characters parse as a decimal id, then a
        // body up to '[', then a closing tag up to ']' and four more bytes.
        try {
            InputStream in="a".getClass().getResourceAsStream(fileName);
            DataInputStream rs = new DataInputStream(in);
            rs.skip(2);
            try {
                char[] buffer;
                char[] temp;
                int entryId = 0;

                while (true) {
                    rs.skip(2);
                    //buffer為消息標題
                    buffer = readUntil(rs, brackets[1]);
                    temp = new char[buffer.length - 2];
                    //取出消息ID
                    System.arraycopy(buffer, 2, temp, 0, temp.length);
                    entryId = Integer.parseInt(String.valueOf(temp));

                    // For a non-matching entry a single read up to ']' passes over both the body
                    // and the closing tag.
                    if (buffer[1] != headerKeys[key] || entryId != id) {
                        //消息標頭與目標不符合，跳過此則消息
                        buffer = readUntil(rs, brackets[1]);
                        rs.skip(4);
                        continue;
                    }
                    //取得正確的那則消息內容
                    text = readUntil(rs, brackets[0]);
                    buffer = readUntil(rs, brackets[1]);
                    rs.skip(4);
                    break;
                }
            } catch (Exception ex) {
                // If no entry matches, reading reaches the end, the next header comes back empty,
                // building the id array throws, and the search stops here with text left as it
                // was.
                System.out.println("gamevoid。。。");
            }
            //關閉檔案讀取
            rs.close();

        } catch (IOException e) {
            // Only an IOException from the outer skip or close reaches this point, and it surfaces
            // as IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }

    /**
     * 【消息歷史紀錄的清除】
     */
    public void clear() {
        //釋出記憶體
        lines = null;
    }

    /**
     * 文字排版//開始對文章做分行的功能
     *
     * @param font      字型
     * @param lineWidth 單行寬度(未使用)
     * @param viewWidth 可顯示寬度
     * @param viewHeight 可顯示高度
     */
    public void wrapText(Font font, int lineWidth, int viewWidth , int viewHeight) {
        //兩字元寬度
        charWidth = font.stringWidth("ww");
        //每一行的最大寬度
        maxLineWidth = viewWidth - charWidth;
        //顯示範圍---消息框高度
        this.viewHeight = viewHeight;
        // Line height follows the font from here on, overriding the constructor value.
        lineHeight = font.getHeight();
        //每頁行數----消息框內可顯示的行數
        linesPerPage =(short) (this.viewHeight / lineHeight);
        // A view shorter than one line still shows one line per page.
        if (linesPerPage <= 0) {
            linesPerPage = 1;
        }
        totalLines = countLines(font, text, maxLineWidth);
        // Page count is rounded up: 7 lines at 3 per page give 2 full pages plus 1, so 3.
        pageCount = totalLines / linesPerPage;
        pageCount += (totalLines % linesPerPage) == 0 ? 0 : 1;
        //分行後結果：每行的字串都儲存於lines陣列中
        lines = new String[totalLines];
        fill(font);
    }

    /**
     * 依分行模式把 text 分行存入 lines，傳回行數
     */
    private short fill(Font font) {
        // lineIndex is the slot being filled; it moves on at each break marker and at each forced
        // wrap.
        short lineIndex = 0;
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < text.length; i++) {
            //遇到"\n"或"/n"就換行
            if (i < text.length - 1 && text[i + 1] == 'n' && (text[i] == '\\' || text[i] == '/')) {
                //如果是換行開始下一行計算
                lines[lineIndex] = sb.toString();
                sb.delete(0, sb.length());
                lineIndex++;
                i++;
            } else {
                //新增一字至此行
                sb.append(text[i]);
                //超過最大寬度（換行）
                if (font.stringWidth(sb.toString()) > maxLineWidth) {
                    //換行處理-----依條件決定要不要把最後字元擠到下行
                    if (wrapMode == 0) {
                        if (isPunctuation(sb.charAt(sb.length() - 1))) {
                            lines[lineIndex] = sb.toString();
                            sb.delete(0, sb.length());
                        } else {
                            sb.deleteCharAt(sb.length() - 1);
                            lines[lineIndex] = sb.toString();
                            sb.delete(0, sb.length());
                            sb.append(text[i]);
                        }
                    } else {
                        char check = sb.charAt(sb.length() - 1);
                        System.out.println("【"+check+"】");
                        // In mode 1 the line may end on the overflowing character when it is
                        // punctuation, a space, or the last character of the text.
                        if (isPunctuation(check) || check == ' '||i==text.length-1) {
                            lines[lineIndex] = sb.toString();
                            sb.delete(0, sb.length());
                            System.out.println("[["+lines[lineIndex]+"]]");
                        } else {
                            //當最後字元為非標點符號且非空格
                            if (text[i+1]==' '){
                                lines[lineIndex] = sb.toString();
                                sb.delete(0, sb.length());
                                i++;
                                System.out.println("【"+lines[lineIndex]+"】");
                            }else {
                            //往回找空格位置：在最後一個空格後分行，被切開的字從下一行重讀
                            //（沒有空格時，如模式0在溢出字元前分行）
                            int pointer = Math.max(sb.length() - 2, 0);
                            for (int j = sb.length() - 1; j >= 0; j--) {
                                if (sb.charAt(j) == ' ') {
                                    pointer = j;
                                    break;
                                }
                            }
                            i -= sb.length() - 1 - pointer;
                            sb.delete(pointer + 1, sb.length());
                            lines[lineIndex] = sb.toString();
                            sb.delete(0, sb.length());
                            }
                        }
                    }
                    //行數+1
                    lineIndex++;
                }
                //最後一字
                if (i == text.length - 1 && sb.length() > 0) {
                    // The last partial line is stored here; the return value below counts it
                    // through sb's length.
                    lines[lineIndex] = sb.toString();//此段落換行完畢
                }
            }
        }//迴圈結束---完成分行
        // Lines finished plus one when a partial line remains, the same count countLines gives in
        // mode 0.
        return (short) (lineIndex + (sb.length() > 0 ? 1 : 0));
    }

    /**
     * 判斷是否為標點符號
     *
     * @param i 字元
     */
    public static boolean isPunctuation( char i) {
        for (int j = 0; j < punctuation.length; j++) {
            if (i == punctuation[j]) {
                return true;
            }
        }
        return false;
    }

    /**
     * 繪製內容
     *
     * @param pageIndex 第幾頁
     * @param x         繪製X座標
     * @param y         繪製Y座標
     */
    public void drawPage(Graphics g, int pageIndex, int x, int y) {
        g.setClip(x, y, maxLineWidth, viewHeight);
        int start = pageIndex * linesPerPage;
        for (int i = 0; i < linesPerPage; i++) {
            if (start + i < lines.length) {
                // MIDP treats anchor 0 as TOP | LEFT.
                g.drawString(lines[start + i], x, y + i * lineHeight, 0);
            }
        }
    }

    /**
     * 【自DataInputStream物件讀取字元直到遇到指定字元】
     */
    private static char[] readUntil(DataInputStream ds, char key) {
        StringBuffer sb = new StringBuffer();
        char i = 0;
        try {
            // The stop character is consumed but not returned. End of stream or any other error
            // ends the read quietly and returns what was read so far, possibly nothing.
            while ((i = (char)readShort(ds)) != key) {
                sb.append(i);
            }
            // i holds the stop character here, so the two extra bytes are skipped only when the
            // stop character is '\r'.
            if(i=='\r'){
                ds.skip(2);
            }
        } catch (Exception ex) {
        }
        return sb.toString().toCharArray();
    }
    public static short readShort(DataInputStream stream) throws IOException {
        int low = stream.read();
        int high = stream.read();
        if( low == -1 || high == -1){
            throw new EOFException();
        }
        // Low byte first: bytes 0x41 0x00 give 0x0041, the character A.
        return (short)((low & 0xff)|((high << 8) & 0xff00));
    }
}
