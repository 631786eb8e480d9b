/*
 * Runs a paid-activation flow for a MIDP game. A key-driven state machine moves from a prompt
 * screen to a connecting screen and then to a success or error screen, and draws whichever screen
 * is current. Confirming the prompt starts a worker thread. That thread reads billing fields from
 * a resource of 16-bit little-endian characters and sends an HTTP GET through a host:port proxy,
 * passing the real host in an X-Online-Host header. The status in the reply picks the next state
 * and the error text, and a success writes a flag to a record store. All state is static and
 * shared between the UI thread and the worker.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so the network check runs off the caller's thread; only the private
 * constructor starts that thread.
 */
public class PurchaseActivator implements Runnable {

	/**
	 * Built in run from four three-digit fields, so it is twelve characters long.
	 */
	public static String serviceId = "";//计费id
	private static final String[] promptLines = {
			"\u611f\u8c22\u4e0b\u8f7d<\u7f51\u7403\u738b\u5b502>\u6b63\u7248",
			"10\u5143\u4e00\u6b21\u6fc0\u6d3b，永久使用。",
			"\u9700\u4f7f\u7528cmwap\u8054\u7f51，",
			"\u91cd\u590d\u6fc0\u6d3b\u4e0d\u6263\u8d39。" };
	private static final String[] resultLines = { "\u60a8\u5df2\u8d2d\u4e70\u6210\u529f",
			"\u8bf7\u7ee7\u7eed\u6e38\u620f", "", "\u672c\u6b3e\u6e38\u620f10\u5143",
			"", " " };
	private static final String[] activateResultLines = {
			"\u6fc0\u6d3b\u6210\u529f",
			"\u672c\u6b21\u6fc0\u6d3b\u4e0d\u6263\u8d39",
			"\u8bf7\u7ee7\u7eed\u6e38\u620f", "", "" };

	/**
	 * Chooses which success text state 3 shows: checkPurchase sets it true for status 1300, which
	 * selects resultLines, and false for 1301, which selects activateResultLines.
	 */
	public static boolean purchaseOk = true;
	/**
	 * Vertical origin for the text rows in states 2 to 4, which are spaced 20 pixels apart.
	 */
	public static int textTop = 0;
	/**
	 * This class only writes it: true when the prompt is entered or re-entered, false after the
	 * success screen is left.
	 */
	public static boolean active = false;
	public static int tickCount = 0;
	public static String gameCode = "";// 游戏代码
	public static String cpId = "";// CP代码
	public static String channelId = "";// 渠道id
	public static String packageId = "";// 包月套餐
	/**
	 * Set when a check starts and cleared in states 3 and 4, so a later confirm on the prompt can
	 * create a new worker.
	 */
	static PurchaseActivator instance;
	private static final String[] connectingLines = { "", "", "", "", "正在连接网络",
			"请稍候……" };
	/**
	 * Error text for state 4. checkPurchase overwrites the last three slots, or slot 2 for unknown
	 * codes, and resetState blanks the last four; slot 1 is never changed.
	 */
	private static final String[] statusLines = { "", "激活失败", "", "", "", "" };

	/**
	 * Encoding alphabet; the static block below fills it with 64 characters.
	 */
	private static char[] base64Chars = new char[64];
	/**
	 * Maps an ASCII code to its 6-bit value, or -1 for characters outside the alphabet.
	 */
	private static byte[] base64Decode;

	/**
	 * Persisted as byte 1 or 0 in record 1 of the store "buyGame1".
	 */
	static boolean purchased = false;// 是否已经购买游戏
	private static String hRet = "";
	private static String status = "";

	/**
	 * 0 is initial, 1 the prompt, 2 connecting, 3 success, 4 error; updateState sets 6 and returns
	 * it when the flow is done.
	 */
	public static int state = -1;// 当前界面状态
	/**
	 * When true, checkPurchase sends the same GET twice and parses only the second reply; the
	 * constructor sets it and checkPurchase clears it.
	 */
	public static boolean firstRequest = false; // 首次请求时再重复请求一次

	/**
	 * Last step reached. For example, 100 means the first getResponseCode call has not returned,
	 * and 4 means the first reply was not 200.
	 */
	public static int progressStep = 0; // 联网过程进度，用于定位出错位置

	/**
	 * Optional second address, fetched after a 1300 status; run removes zero characters from it.
	 */
	static String fgUrl = "";
	// 代理地址（host:port），MIDlet 属性 Billing-Proxy 可改写
	public static String proxy = "10.0.0.172:80";
	/**
	 * Counts prompt frames so the text layout runs only on frame 1; it is reset to 0 whenever
	 * state 1 is entered.
	 */
	public static int frameCount = 0;

	static {
		// A-Z take indexes 0 to 25, a-z 26 to 51, digits 52 to 61, '+' 62 and '/' 63. The reverse
		// table then maps, for example, 'a' back to 26.
		int offset = 0;
		for (char c = 'A'; c <= 'Z'; c++)
			base64Chars[offset++] = c;
		for (char c = 'a'; c <= 'z'; c++)
			base64Chars[offset++] = c;
		for (char c = '0'; c <= '9'; c++)
			base64Chars[offset++] = c;
		base64Chars[offset++] = '+';
		base64Chars[offset++] = '/';

		base64Decode = new byte[128];
		for (int i = 0; i < base64Decode.length; i++) {
			base64Decode[i] = -1;
		}
		for (int i = 0; i < 64; i++) {
			base64Decode[base64Chars[i]] = (byte) i;
		}
	}

	/**
	 * firstRequest is set before start, so the new thread always sees the double-request flag.
	 */
	private PurchaseActivator() {
		Thread t = new Thread(this);
		firstRequest = true;
		t.start();
	}

	/**
	 * A non-numeric code throws NumberFormatException, which the catch in checkPurchase turns into
	 * the network-settings error screen.
	 */
	public static int parseCode(String co) {
		int ceo = Integer.valueOf(co);
		return ceo;
	}

	/**
	 * Runs the billing request on the calling thread and leaves the outcome in state, purchaseOk,
	 * purchased and statusLines. Any exception leads to state 4.
	 */
	public static void checkPurchase() {
		progressStep = 0;
		String url = "";
		HttpConnection con = null; // http连接对象
		InputStream input = null; // 输入流对象
		Object tpr = null;
		int len; // 数据个数
		byte b[] = null; // 数据的内容
		int offset; // 数据的偏移位置
		int ret; // 验证回执状态码

		url = "\nhttp://wap.shouji.com.cn/?from=game" + gameCode + "&cpId="
				+ cpId + "&cpServiceId=" + serviceId;//计费号码
		// The package parameter is added only when packageId has been set.
		if (packageId != "") {
			url += "&packageId=" + packageId; 
		}
		url += "&channelId=" + channelId ;

		System.out.println("URL=" + url);

		tpr = null;
		String onlineHost = null;
		{
			int start = -1;
			int end = -1;

			if ((start = url.indexOf("//")) != -1) {
				start += 2; // 使其跳过斜杠

				if ((end = url.indexOf('/', start)) != -1) {
					onlineHost = url.substring(start, end);
					url = "http://" + proxy + url.substring(end);
				} else {
					onlineHost = url.substring(start);
					url = "http://" + proxy;
				}
			}
			System.out.println();
			System.out.println("URL=" + url);
			System.out.println("onlineHost=" + onlineHost);
		}
		progressStep = 1;
		try {
			// The third argument asks the platform to throw on timeouts.
			con = (HttpConnection) Connector.open(url, Connector.READ, true);
			if (onlineHost != null) {
				con.setRequestProperty("X-Online-Host", onlineHost);// 手机与服务器的联网方式onlineHost
			}
			progressStep = 2;
			con.setRequestMethod(HttpConnection.GET); // 设置请求方式
			con.setRequestProperty("accept", "application/vnd.oma.dd+xml, */*");
			con.setRequestProperty("User-Agent",
					"Profile/MIDP-2.0 Configuration/CLDC-1.0");
			con.setRequestProperty("Content-Length", "0");
			con.setRequestProperty("Content-Language", "en-US");

			{
				// Marks the point just before the blocking getResponseCode call, so a hang can be
				// located from progressStep.
				ret = 100;
				progressStep = 100;

				ret = con.getResponseCode(); // 获得响应的状态码

				progressStep = 3;
				// A non-200 reply is thrown so that it reaches the catch and its network-settings
				// message.
				if (ret != HttpConnection.HTTP_OK) {
					progressStep = 4;
					throw new java.io.IOException();
				}
			}

			// The first reply's body is never read; when firstRequest is set, an identical request
			// follows and its body is the one parsed.
			con.close();
			progressStep = 5;

			if (firstRequest) {
				firstRequest = false;
				progressStep = 6;

				con = (HttpConnection) Connector.open(url, Connector.READ, true);
				if (onlineHost != null) {// 手机与服务器的联网方式onlineHost
					con.setRequestProperty("X-Online-Host", onlineHost);
				}

				progressStep = 7;

				con.setRequestMethod(HttpConnection.GET); // 设置请求方式
				con.setRequestProperty("accept", "application/vnd.oma.dd+xml, */*");
				con.setRequestProperty("User-Agent",
						"Profile/MIDP-2.0 Configuration/CLDC-1.0");
				con.setRequestProperty("Content-Length", "0");
				con.setRequestProperty("Content-Language", "en-US");

				ret = con.getResponseCode(); // 获得响应的状态码
				System.out.println("rc::::" + ret + ":::" + HttpConnection.HTTP_OK);
				progressStep = 8;
				if (ret != HttpConnection.HTTP_OK) {
					progressStep = 9;
					throw new java.io.IOException();
				}
				progressStep = 10;

			}

			if (ret == HttpConnection.HTTP_OK) {
				input = con.openInputStream();
			}

			// The body is read only when the server reports a positive length; otherwise status
			// keeps the value resetState left.
			len = (int) con.getLength(); // 获得数据长度
			progressStep = 11;
			System.out.println("len:::" + len);

			if (len > 0) {
				offset = 0; // 数据的偏移位置
				b = new byte[len]; // 数据的大小
				len = 0; // 每次读取的数据个数

				progressStep = 12;

				// Reads until the buffer is full or read returns -1.
				while ((offset != b.length) && (len != -1)) {
					len = input.read(b, offset, b.length - offset); // 读取数据
					offset += len; // 数据偏移量
				}

				String rett = new String(b);
				// Takes the text after "hRet=" up to the next carriage return, and then does the
				// same for "status=". For example, "hRet=0\r\nstatus=1300\r\n" gives hRet "0" and
				// status "1300".
				int start = rett.indexOf("hRet=");
				int end = -1;
				start += "hRet=".length();

				String temp = rett.substring(start);
				end = temp.indexOf("\r");
				hRet = temp.substring(0, end);

				start = rett.indexOf("status=");
				end = -1;
				start += "status=".length();

				temp = rett.substring(start);
				end = temp.indexOf("\r");
				status = temp.substring(0, end);

				progressStep = 13;

				System.out.println("hRet=" + hRet + "status=" + status);
			}

			progressStep = 14;

			// Status 1300 is the only case that writes the purchase record.
			if (status.equals("1300")) {

				progressStep = 15;

				if (!fgUrl.equals("")) {
					progressStep = 16;
					ByteArrayOutputStream bo = null;
					InputStream response = null;

					bo = new ByteArrayOutputStream();

					int start = -1;
					int end = -1;
					// Uses the same proxy rewrite as the billing address; the reply is read to its
					// end before the success state is set.
					if ((start = fgUrl.indexOf("//")) != -1) {
						start += 2; // 使其跳过斜杠

						if ((end = fgUrl.indexOf('/', start)) != -1) {
							onlineHost = fgUrl.substring(start, end);
							fgUrl = "http://" + proxy
									+ fgUrl.substring(end);
						} else {
							onlineHost = fgUrl.substring(start);
							fgUrl = "http://" + proxy;
						}
					}

					HttpConnection hc = (HttpConnection) Connector.open(fgUrl,
							Connector.READ, true);

					if (onlineHost != null) {// 手机与服务器的联网方式onlineHost
						hc.setRequestProperty("X-Online-Host", onlineHost);
					}
					System.out.println("onlineHost=" + onlineHost);

					hc.setRequestMethod(HttpConnection.GET); // 设置请求方式
					hc.setRequestProperty("accept",
							"application/vnd.oma.dd+xml, */*");
					hc.setRequestProperty("User-Agent",
							"Profile/MIDP-2.0 Configuration/CLDC-1.0");
					hc.setRequestProperty("Content-Length", "0");
					hc.setRequestProperty("Content-Language", "en-US");

					int rc = hc.getResponseCode();

					if (rc == HttpConnection.HTTP_OK) {
						System.out.println("连接FG服务器成功");
						response = hc.openInputStream();
					}

					int ch;
					while ((ch = response.read()) != -1) {
						bo.write(ch);
					}
					progressStep = 17;

				}
				progressStep = 18;

				purchaseOk = true;
				state = 3;
				purchased = true;
				// 将数据写入数据文件
				saveRecord();
			} else if (status.equals("1301")) {
				// Also a success, but nothing is saved here, so purchased is set only in memory.
				purchaseOk = false;

				state = 3;
				purchased = true;

			} else if (status.equals("1316")) {
				// Each listed failure code fills the last three slots of statusLines and moves to
				// the error screen.
				statusLines[statusLines.length - 3] = "请确认您已经";
				statusLines[statusLines.length - 2] = "定购了包月套餐";

				statusLines[statusLines.length - 1] = " ";
				state = 4;
			} else if (status.equals("115")) {
				statusLines[statusLines.length - 3] = "您还没有订购本";
				statusLines[statusLines.length - 2] = "业务，请先订购";
				statusLines[statusLines.length - 1] = "";
				state = 4;
			} else if (status.equals("118")) {
				statusLines[statusLines.length - 3] = "您已经订购本";
				statusLines[statusLines.length - 2] = "业务";
				statusLines[statusLines.length - 1] = "";
				state = 4;

			} else if (status.equals("139")) {
				statusLines[statusLines.length - 3] = "您的手机号码无";
				statusLines[statusLines.length - 2] = "法使用本业务";
				statusLines[statusLines.length - 1] = "";
				state = 4;
			} else if (status.equals("140")) {
				statusLines[statusLines.length - 3] = "您没有点播本";
				statusLines[statusLines.length - 2] = "业务";
				statusLines[statusLines.length - 1] = "";
				state = 4;
			} else if (status.equals("141")) {
				statusLines[statusLines.length - 3] = "您的手机号码无";
				statusLines[statusLines.length - 2] = "法使用本业务";
				statusLines[statusLines.length - 1] = "";
				state = 4;
			}

			else if (status.equals("1832")) {
				statusLines[statusLines.length - 3] = "此业务未上线，";
				statusLines[statusLines.length - 2] = "敬请期待";
				statusLines[statusLines.length - 1] = "";
				state = 4;
			} else if (status.equals("1836")) {
				statusLines[statusLines.length - 3] = "此业务待测试";
				statusLines[statusLines.length - 2] = "";
				statusLines[statusLines.length - 1] = "";
				state = 4;
			} else if (status.equals("1874")) {
				statusLines[statusLines.length - 3] = "您的手机号码无";
				statusLines[statusLines.length - 2] = "法使用本业务";
				statusLines[statusLines.length - 1] = "";
				state = 4;
			} else if (status.equals("1875")) {
				statusLines[statusLines.length - 3] = "无法获取您的手";
				statusLines[statusLines.length - 2] = "机号请稍候再试";
				statusLines[statusLines.length - 1] = "";
				state = 4;
			} else if (status.equals("1877")) {
				statusLines[statusLines.length - 3] = "请使用手机访问";
				statusLines[statusLines.length - 2] = "";
				statusLines[statusLines.length - 1] = "";
				state = 4;
			} else if (parseCode(status) >= 9000) {
				statusLines[statusLines.length - 3] = "系统繁忙,";
				statusLines[statusLines.length - 2] = "请您稍后再试";
				statusLines[statusLines.length - 1] = "";
				state = 4;
			} else {
				System.out.println("????::????????");
				// Unlisted codes below 9000 put the code itself into slot 2.
				statusLines[statusLines.length - 4] = "错误号:" + status;
				state = 4;
			}
			// Closes the stream and connection on the normal path before returning.
			progressStep = 101;
			if (input != null)
				input.close(); // 关闭输入输出流
			if (con != null)
				con.close(); // 关闭http连接对象
			progressStep = 19;

			return;

		} catch (Exception e) {
			// 进入结果画面显示
			state = 4;

			// Any exception, including a non-200 reply, shows this network-configuration hint.
			statusLines[statusLines.length - 3] = "请确认您已经";
			statusLines[statusLines.length - 2] = "正确地配置了";
			statusLines[statusLines.length - 1] = "手机的上网方式";

			if (input != null) {
				try {
					input.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			} // 关闭输入输出流
			if (con != null) {
				try {
					con.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			} // 关闭http连接对象
		}
	}

	/**
	 * Reads a text table of 16-bit little-endian characters. It skips two bytes, reads rows and
	 * then cols, and fills rows times cols decimal fields. An IOException leaves storage null or
	 * partly filled.
	 */
	public static short[][] loadShortMatrix(String fileName) {
		short[][] storage = null;
		StringBuffer buff = new StringBuffer();

		try {
			// 建立数据流对象
			DataInputStream dis = new DataInputStream("v".getClass()
					.getResourceAsStream(fileName));
			dis.skip(2);

			short rows = readShortField(buff, dis);
			short cols = readShortField(buff, dis);

			storage = new short[rows][cols];
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					short field = readShortField(buff, dis);
					storage[i][j] = field;
				}
			}
		} catch (IOException e) {
		}

		return storage;
	}

	/**
	 * Clears buff and collects characters until a carriage return or a comma; after a carriage
	 * return it skips the next 16-bit character. Read errors are swallowed, so the digits
	 * collected so far are parsed; for example, "12," gives 12. An empty field throws
	 * NumberFormatException.
	 */
	public static short readShortField(StringBuffer buff, DataInputStream dis) {
		buff.delete(0, buff.length());

		try {
			char ch = '1'; // 初始化成非界定符
			while (((ch = (char) readShortLE(dis)) != '\r') && (ch != ',')) {
				buff.append(ch);
			}

			if (ch == '\r') {
				dis.skip(2);
			}

		} catch (Exception e) {
		}
		return Short.parseShort(buff.toString());
	}

	/**
	 * The first byte is low and the second high; for example, bytes 0x31 and 0x00 give 0x0031, the
	 * character '1'.
	 */
	public static short readShortLE(DataInputStream dis) throws IOException {
		// 读取低字节
		int ls = dis.read();

		// 读取高字节
		int hs = dis.read();

		if (ls != -1 && hs != -1) {
			return (short) ((ls & 0xff) | ((hs << 8) & 0xff00)); // 注意强制转型
		} else {
			throw new EOFException();
		}
	}

	/**
	 * Pads to three digits: 7 gives "007" and 42 gives "042".
	 */
	public String formatId(short id) {
		if (id < 10) {
			return "00" + id;
		} else if (id >= 10 && id < 100) {
			return "0" + id;
		} else {
			return String.valueOf(id);
		}
	}

	/**
	 * Replaces the first character with 'C'; for example, "001002" becomes "C01002". An empty
	 * string throws.
	 */
	public String withCPrefix(String ID) {
		char[] tag = ID.toCharArray();
		tag[0] = 'C';
		return String.valueOf(tag);
	}

	/**
	 * Takes the first row of /m.m: columns 0 to 3 form serviceId, 4 gameCode, 5 and 6 cpId, and 7
	 * channelId, each padded to three digits.
	 */
	public void run() {
		// load from resource into storage
		short[][] usfd = loadShortMatrix("/m.m");

		// 业务id
		serviceId = formatId(usfd[0][0]) + formatId(usfd[0][1])
				+ formatId(usfd[0][2]) + formatId(usfd[0][3]);

		gameCode = formatId(usfd[0][4]);

		cpId = formatId(usfd[0][5]) + formatId(usfd[0][6]);
		cpId = withCPrefix(cpId);

		channelId = formatId(usfd[0][7]);

		// 剔除URL中的空字符
		char[] srcFgUrl = fgUrl.toCharArray();
		StringBuffer fgUrlBuff = new StringBuffer();
		for (int i = 0; i < srcFgUrl.length; i++) {
			// An Integer's hashCode equals its value, so this skips only '\0' characters.
			if (0 == new Integer(srcFgUrl[i]).hashCode()) {
				continue;
			}
			fgUrlBuff.append(srcFgUrl[i]);
		}
		fgUrl = fgUrlBuff.toString();

		if (packageId.equals("")) {
			packageId = "";
		}

		if (!fgUrl.equals("")) {
			System.out.println("FGURL=" + fgUrl);
		}

		System.out.println("FGURL=" + fgUrl);

		// Runs on the worker thread; the states it sets are read by updateState and drawScreen on
		// the UI side.
		checkPurchase();
	}

	/**
	 * Writes one byte to record 1. The store is opened without create, so it must already exist;
	 * loadRecord creates it. Errors are only printed.
	 */
	protected static void saveRecord() {
		byte[] dumb = new byte[2];
		try {
			RecordStore rs = RecordStore.openRecordStore("buyGame1", false);
			dumb[0] = (byte) (purchased ? 1 : 0);
			rs.setRecord(1, dumb, 0, 1);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the store is missing, creates it with one zero byte as its first record, then saves
	 * false. Other errors leave purchased unchanged.
	 */
	protected static boolean loadRecord() {
		byte[] dumb = new byte[1];

		try {
			RecordStore rs = RecordStore.openRecordStore("buyGame1", false);
			dumb = rs.getRecord(1);
			purchased = (dumb[0] == 1);
		} catch (RecordStoreNotFoundException e1) {
			try {
				RecordStore rs = RecordStore.openRecordStore("buyGame1", true);
				rs.addRecord(dumb, 0, 1);
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}

			purchased = false;
			saveRecord();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return purchased;
	}

	// 购买激活流程的按键处理
	protected static int updateState(int keyStatus) {

		// Bit 0x10 or 0x20 confirms and 0x40 goes back. Returns 6 when the flow is done, -2 when
		// the prompt is left, and 0 otherwise. State 2 has no case, so keys are ignored while
		// connecting.
		switch (state) {
		case 0: { // 初始状态

			// 是否已经购买游戏
			boolean bought = loadRecord();
			// A stored purchase skips the prompt entirely.
			if (bought) {
				state = 6;

				return 6;
			}

			active = true;
			state = 1;
			frameCount = 0;
			break;
		}

		case 1:

			if ((keyStatus & 0x10) != 0
					|| (keyStatus & 0x20) != 0) {

				state = 2;
				// Creating the instance starts the worker thread, which calls checkPurchase.
				if (instance == null)
					instance = new PurchaseActivator();
			}

			if ((keyStatus & 0x40) != 0) {
				resetState();
				return -2;
			}
			break;

		case 3:
			instance = null;

			if ((keyStatus & 0x10) != 0
					|| (keyStatus & 0x20) != 0) {
				resetState();
				active = false;
				state = 6;
				return 6;
			}
			break;

		case 4:
			instance = null;

			if ((keyStatus & 0x10) != 0
					|| (keyStatus & 0x20) != 0
					|| (keyStatus & 0x40) != 0) {
				resetState();
				active = true;
				state = 1;
				frameCount = 0;
			}
			break;
		}

		return 0;
	}

	/**
	 * Returns to the initial state and blanks the response fields and the editable error slots.
	 */
	private static void resetState() {
		state = 0;

		hRet = "";
		status = "";

		statusLines[statusLines.length - 4] = "";
		statusLines[statusLines.length - 3] = "";
		statusLines[statusLines.length - 2] = "";
		statusLines[statusLines.length - 1] = "";
	}

	// 画法描述文字(文字内容，起始Y，内容宽度)
	private static void drawLines(Graphics g, String[] lines, int startY,
			int areaWidth) {
		// Each line is centred: x = (areaWidth - width) / 2, so a 100-pixel line in 240 starts at
		// 70. Row i sits at startY + i times lineHeight + 5.
		int lineHeight = g.getFont().getHeight() + 1;// 行高
		int totalHeight = lines.length * lineHeight;

		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], (areaWidth - g.getFont().stringWidth(
					lines[i])) >> 1, startY + i * lineHeight + 5, 0);
		}

	}

	/**
	 * Draws on an assumed 240 by 320 canvas: prompt lines, a centred banner near the bottom, the
	 * soft-key labels, and a text page laid out once on the first frame.
	 */
	public static void drawPromptScreen(Graphics g) {
		clearScreen(g);
		g.setColor(0xffffff);

		int startX = 0; // 起始点

		// 计算起始点
		int startY = 2;
		int lineHeight = g.getFont().getHeight() + 1;// 行高
		Font font = g.getFont();
		drawLines(g, promptLines, startY, 240);

		frameCount++;
		int dd = 3;// 行数

		if (Game.banner != null) {

			// For example, a banner 40 pixels high gives img_h 65, so it is drawn at y 255.
			int img_h = Game.banner.getHeight() + 25;
			int img_y = 320 - img_h;

			g.drawImage(Game.banner, (240 - Game.banner.getWidth()) >> 1,
					img_y, 0);
		}

		if (frameCount == 1) {
			Game.sprite.layoutText("/Gjia.txt", 3, 1,
					g.getFont(), 0, 240, lineHeight * dd);
		}

		g.setColor(0xffff00);
		g.drawString("确定", 5, 320 - font.getHeight() - 3, 0);
		g.drawString("返回", 240 - font.stringWidth("返回") - 5, 320
				- font.getHeight() - 3, 0);

		g.setColor(0xffffff);
		// The page starts three text lines plus 30 pixels above the banner's top edge.
		Game.sprite.drawPage(g, Game.sprite.pageIndex, 2,
				320 - Game.banner.getHeight() - 30 - lineHeight * dd);
	}

	/**
	 * Uses the small system font; states other than 1 to 4 draw nothing.
	 */
	public static void drawScreen(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		switch (state) {
		case 1:// 购买和激活界面
			drawPromptScreen(g);
			break;

		case 2:// 提示联网ing界面
			clearScreen(g);
			g.setColor(0xffffff);
			for (int i = 0; i < connectingLines.length; i++) {
				// Anchor 17 is HCENTER | TOP, so x 120 centres each row on the 240-pixel width.
				g.drawString(connectingLines[i], 120, textTop + i * 20, 17);
			}
			break;

		case 3:// 激活成功 或 点播成功
			clearScreen(g);

			g.setColor(0xffffff);
			if (purchaseOk) {
				for (int i = 0; i < resultLines.length; i++) {
					g.drawString(resultLines[i], 120, textTop + i * 20, 17);
				}
			} else {
				for (int i = 0; i < activateResultLines.length; i++) {
					g.drawString(activateResultLines[i], 120, textTop + i
							* 20, 17);
				}
			}
			g.setColor(0xffff00);
			g.drawString("请按确认键继续", 120, textTop + 100 + 40, 17);

			g.setColor(0xffff00);
			g.drawString("确定", 5, 320 - g.getFont().getHeight() - 3, 0);
			break;

		case 4:// 激活失败 或 点播失败的错误画面
			clearScreen(g);
			g.setColor(0xffffff);

			for (int i = 0; i < statusLines.length; i++) {
				g.drawString(statusLines[i], 120, textTop + i * 20, 17);
			}

			g.setColor(0xffff00);
			g.drawString("返回", 240 - g.getFont().stringWidth("返回") - 5, 320
					- g.getFont().getHeight() - 3, 0);
			break;
		}
	}

	/**
	 * Clears a fixed 240 by 320 area to black before each screen is drawn.
	 */
	private static void clearScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
	}

}
