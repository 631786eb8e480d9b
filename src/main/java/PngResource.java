/*
 * Loads a PNG from the application's resources as raw bytes and can recolour it by editing palette
 * entries in place before it is decoded. Type 1 construction also scans for the PLTE chunk and
 * records where its length field starts. replaceColor rewrites matching RGB triples inside that
 * chunk and then recomputes the chunk's CRC-32, so the edited bytes still pass PNG chunk checks.
 * getImage decodes whatever bytes are held at that moment, so replacements must come before it to
 * show. The CRC lookup table is built once on first use and shared by all instances.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * PNG資源
 *	可取出圖像及替換調色盤
 */
public class PngResource {
//--------------------------------------
//【封包屬性】
//--------------------------------------

	private byte[] data;			//PNG檔內容(byte陣列)
	/**
	 * Index of the four-byte length field in front of the PLTE type bytes, which sit at offset+4
	 * to offset+7; it stays 0 unless loadPalette ran.
	 */
	private int offset;				//PLTE chunk開始之index

//--------------------------------------
//【建構子】
//--------------------------------------

	public PngResource(String name,byte type) {
		// Type 0 only reads the bytes; type 1 also locates the palette so replaceColor can work.
		// Any other type leaves data null.
		switch(type) {
			case 0:
				data = readResource(name);
				break;
			case 1:
				//具有調色盤圖
				loadPalette(name);
				break;
		}
	}


	/**
	 * 讀取資源
	 */
	public static byte[] readResource(String name) {
		// Copies the stream one byte at a time into a growing buffer. Any exception, including a
		// resource that getResourceAsStream cannot find, is swallowed and null is returned.
		byte[] _data = null;
		try {
			InputStream raf = name.getClass().getResourceAsStream(name);
			ByteArrayOutputStream bo = new ByteArrayOutputStream(); 
			for (int c = raf.read(); c >= 0; c = raf.read())
				bo.write(c);		
			raf.close();
			_data = bo.toByteArray();
		} catch (Exception ioe) {
		}
		return _data;
	}

	/**
	 * 載入PLTE chunk
	 */
	private void loadPalette(String name) {	
		//讀取檔案內容
		data = readResource(name);
		// Tests the letters P, L, T, E four bytes ahead of offset, so the scan stops with offset
		// on the chunk's length field rather than on its type.
		while(offset<data.length&&!(data[offset+4]=='P'&&data[offset+5]=='L'&&data[offset+6]=='T'&&data[offset+7]=='E')) {
			offset++;
		}
	}

	/**
	 * 取出圖片物件
	 */
	public Image getImage() {
		// Decodes the bytes as they are now, so colours changed by replaceColor appear only in
		// images created afterwards.
		return Image.createImage(data,0,data.length);
	}
//--------------------------------------
//【功能】
//--------------------------------------
	/**
	 * 以調色盤替換取代顏色
	 */
	public void replaceColor(int[] color,int[] color1) {
		//色彩數錯誤
		if(color.length!=color1.length) return;

		//預先計算變數及調色盤大小
		int o=offset;
		// The chunk length counts bytes, three per palette entry; a length of 48 gives 16 entries.
		int len = readInt(data,o)/3;

		//對各個色彩
		for(int i=0;i<color.length;i++) {
			// Each 0xRRGGBB int is cut into single bytes so it can be compared with the palette's
			// signed bytes; 0xFF0000 gives r0 = (byte)0xFF, g0 = 0, b0 = 0.
			byte r0 = (byte)((color[i]>>16)&0xff);
			byte g0 = (byte)((color[i]>>8)&0xff);
			byte b0 = (byte)((color[i])&0xff);
			byte r1 = (byte)((color1[i]>>16)&0xff);
			byte g1 = (byte)((color1[i]>>8)&0xff);
			byte b1 = (byte)((color1[i])&0xff);
			//整個調色盤中尋找
			int start = o+8;
			// Every entry equal to the source colour is changed, not just the first. Pairs are
			// applied in array order, so a colour written by an earlier pair can be matched and
			// changed again by a later one.
			for(int p=0;p<len;p++) {
				//顏色符合
				int q = p*3;
				if(data[start+q]==r0&&data[start+1+q]==g0&&data[start+2+q]==b0) {
					//變更調色盤顏色
					data[start+q]=r1;
					data[start+1+q]=g1;
					data[start+2+q]=b1;
				}
			}
		}

		//更新CRC
		updateCrc(data,o);
	}

	/**
	 * 更新CRC
	 */
	private void updateCrc(byte[] data,int offset) {
		//要計算CRC位置
		int crcAt = offset+readInt(data,offset)+8;
		//要計算範圍(PLTE,data)
		int len = crcAt-(offset+4);
		//寫回CRC值
		int newCrc32 = crc32(data,offset+4,len);
		// The stored CRC starts right after the data, at offset + length + 8, and covers the four
		// type bytes plus the data; it is overwritten big-endian.
		writeInt(data,crcAt,newCrc32);
	}
//--------------------------------------
//【工具】
//--------------------------------------
	/**
	 * CRC表格
	 */
	private static int[] crcTable = null;
	
	/**
	 * 計算CRC值
	 */
	private int crc32(byte[] data,int offset,int len) {
		//預備
		int crc32 = 0xffffffff;
		if (crcTable == null) {
			initCrcTable();
		}

		for (int i = offset; i < offset+len; i++) {
			// Table-driven CRC-32 as PNG uses it: start from all ones, fold in each byte, invert
			// at the end. The & 0xff discards the sign extension of negative bytes.
			crc32 = crcTable[(crc32 ^ data[i]) & 0xff] ^ (crc32 >>> 8);
		}
		return ~crc32;
	}
	
	/**
	 * 初始化CRC表格
	 */
	private static void initCrcTable() {
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 8; --k >= 0; ) {
				if ((c&1) != 0) {
					// Eight shift steps per byte value with the reflected polynomial 0xEDB88320
					// give each standard CRC-32 table entry.
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			crcTable[n] = c;
		}
	}



	/**
	 * 將整數寫入資料陣列
	 */
	private boolean writeInt(byte[] data,int offset,int val) {
		// Returns false and writes nothing when fewer than four bytes remain; otherwise writes the
		// high byte first.
		if (offset+4 > data.length) {
			return false;
		}
		data[offset] = (byte)((val >> 24)&0xff);
		data[offset+1] = (byte)((val >> 16)&0xff);
		data[offset+2] = (byte)((val >> 8)&0xff);
		data[offset+3] = (byte)((val)&0xff);
		return true;
	}

	/**
	 * 將整數從資料陣列中取出
	 */
	private int readInt(byte[] data,int offset) {
		// Returns -1 when fewer than four bytes remain; otherwise reads big-endian, so bytes 00 00
		// 01 02 give 258.
		if (data.length-offset < 4) {
			return -1;
		}
		return (((data[offset] & 0xff) << 24) |
							((data[offset+1] & 0xff) << 16) | 
							((data[offset+2] & 0xff) << 8) | 
							(data[offset+3] & 0xff));
	}

}
