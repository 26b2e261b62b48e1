import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: menu, saved settings and keys, the thread that drives SlotCanvas, texts, fonts and
 * sounds, and the key derivation and encryption of the online requests.
 */
public final class Midlet extends MIDlet implements CommandListener, Runnable
{
	static Display display; // Ekran
	static SlotCanvas canvas; // Oyun ekrani
	static int gameType=1; // 1=cevrimdisi, 2=cevrimici, 3=parali
	static int backgroundColor=0x000000;
	static int fullWidth=480; // Tasarim genisligi
	static int fullHeight=640; // Tasarim yuksekligi
	static boolean soundEnabled=true;
	static long lastInputTime; // Son kullanici girdisi
	static int[] savedFirstKeys; // Spin tuslari
	static int[] savedSecondKeys; // Cikis tuslari
	static String savedState; // SlotCanvas.saveState bicimi
	static int launchCount; // Acilis sayisi
	static int accountActive; // Hesap sunucuda onaylandi
	static int paidMode; // Parali surum
	static String serverUrl; // POST adresi (sunucunun yanitindaki adres bunu degistirir)
	static String getUrl; // Tur 5 GET adresi
	static String userName;
	static String passKey;
	static String langId;
	static String version;
	static String phoneId;
	static String aid;
	static String mValue;
	static boolean forceGet; // POST yerine GET
	static int sequenceNumber; // Sunucu sayaci
	static boolean firstNotice; // Ilk durum 10 bildirimi
	static RequestThread activeRequest;
	static Image loadedImage; // Tur 6 ile yuklenen resim

	private static final String STORE="settings";
	private static final String HEX="0123456789abcdef";
	private static final int[] FONT_SIZES=new int[]{Font.SIZE_LARGE,Font.SIZE_MEDIUM,Font.SIZE_SMALL};
	private static Hashtable texts;
	private List menu;
	private boolean refreshed; // Durum 1 yuklemesi bu baslangicta yapildi mi

	/** Ayarlari ve tuslari yukler, acilisi sayar, menuyu gosterir */
	protected void startApp()
	{
		// A second startApp call, after pauseApp, keeps the running state and does not start
		// another drive thread or count another launch.
		if(this.menu!=null) return; // pauseApp sonrasi devam
		Midlet.display=Display.getDisplay(this);
		Midlet.canvas=new SlotCanvas(this);
		// gametype must be a decimal integer, as parseInt throws on anything else.
		Midlet.gameType=Integer.parseInt(this.property("gametype","1"));
		Midlet.userName=this.property("username","");
		Midlet.passKey=this.property("passkey","");
		Midlet.langId=this.property("langid","en");
		Midlet.aid=this.property("aid","");
		Midlet.mValue=this.property("m","");
		Midlet.forceGet="true".equals(this.property("forceget","false"));
		Midlet.version=this.property("MIDlet-Version","");
		Midlet.phoneId=System.getProperty("microedition.platform");
		Midlet.firstNotice=true;
		// Ilk acilis degerleri: sag yazilim tusu spin, sol cikis (yaninda diger ureticilerin kodlari);
		// 100.00 kredi ve deneme surumunun 30 bedava spini
		Midlet.savedFirstKeys=new int[]{-7,-22};
		Midlet.savedSecondKeys=new int[]{-6,-21};
		// Fields are split by '#': credits in hundredths, spins left, bonus counter, five line
		// bets, nine reel symbols, hold-round flag, then one last field.
		Midlet.savedState="10000#30#0#50;0;0;0;0;#1;2;3;4;5;6;1;2;3;#0#1#";
		Midlet.serverUrl=null;
		Midlet.accountActive=0;
		Midlet.paidMode=0;
		Midlet.launchCount=0;
		try
		{
			// On the first launch record 1 does not exist yet, so getRecord throws and the
			// defaults above stay. Reads follow saveSettings' write order.
			DataInputStream in=Midlet.readRecord(1);
			Midlet.savedState=in.readUTF();
			Midlet.serverUrl=in.readUTF();
			Midlet.accountActive=in.readInt();
			Midlet.paidMode=in.readInt();
			Midlet.launchCount=in.readInt();
		}
		catch(Exception e){}
		try
		{
			// Record 2 as saveRecords writes it: spin keys, then exit keys, each a count followed
			// by the codes.
			DataInputStream in=Midlet.readRecord(2);
			Midlet.savedFirstKeys=Midlet.readKeys(in);
			Midlet.savedSecondKeys=Midlet.readKeys(in);
		}
		catch(Exception e){}
		// Kayitli adres yoksa uygulama ozelligindeki adres
		if(Midlet.serverUrl==null||Midlet.serverUrl.length()==0) Midlet.serverUrl=this.property("serverurl","");
		Midlet.getUrl=Midlet.serverUrl;
		// The launch is counted and saved before the menu shows, so every start counts even when
		// the game is never played.
		Midlet.launchCount++;
		this.saveSettings();
		new Thread(this).start();
		this.showMenu();
	}

	protected void pauseApp()
	{
	}

	/** Oyunu ve istek thread'ini durdurur */
	protected void destroyApp(boolean unconditional)
	{
		SlotCanvas.shutdown();
		if(Midlet.activeRequest!=null) RequestThread.shutdown();
	}

	private String property(String name, String fallback)
	{
		String value=this.getAppProperty(name);
		return value==null?fallback:value;
	}

	// ===== MENU =====

	/** Menu: oyna, tuslari tanimla, cikis */
	void showMenu()
	{
		Midlet.display.setCurrent(this.menu());
	}

	private List menu()
	{
		if(this.menu==null)
		{
			this.menu=new List(Midlet.getText("m0"),List.IMPLICIT);
			this.menu.append(Midlet.getText("m1"),null);
			this.menu.append(Midlet.getText("m2"),null);
			this.menu.append(Midlet.getText("m3"),null);
			this.menu.setCommandListener(this);
		}
		return this.menu;
	}

	/** Oyun birakildiktan sonra menuye don */
	void backToMenu()
	{
		this.showMenu();
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// Sunucunun ilk bildirimi kapatildi: oyun yeniden baslar
		if(displayable instanceof Alert) this.startGame();
		if(command!=List.SELECT_COMMAND) return;
		int index=this.menu.getSelectedIndex();
		if(index==0) this.startGame();
		if(index==1) Midlet.display.setCurrent(new MainCanvas(this));
		if(index==2)
		{
			this.destroyApp(true);
			this.notifyDestroyed();
		}
	}

	/** Oyunu baslatir; tuval durum 5'te kendini gosterir */
	private void startGame()
	{
		// Only online types get a request thread, and only one, since nothing here clears
		// activeRequest.
		if(Midlet.gameType!=1&&Midlet.activeRequest==null)
		{
			Midlet.activeRequest=new RequestThread(this);
			Midlet.activeRequest.start();
		}
		// Cleared so that the run loop does its single state-1 refresh again for this start.
		this.refreshed=false;
		if(SlotCanvas.needsReload) SlotCanvas.resetGame();
	}

	/** SlotCanvas'i SlotCanvas.running oldukca surer */
	public void run()
	{
		while(SlotCanvas.running)
		{
			int before=SlotCanvas.phase;
			try
			{
				if(SlotCanvas.resultPending)
				{
					// Cleared before processing, so a result flagged during processResult is
					// handled on the next pass instead of being lost.
					SlotCanvas.resultPending=false;
					SlotCanvas.processResult();
				}
				if(SlotCanvas.repaintNeeded)
				{
					SlotCanvas.repaintNeeded=false;
					SlotCanvas.handleAction();
					// Makaralar donerken (faz 3-6) girdi kilitli kalir
					SlotCanvas.inputLocked=SlotCanvas.phase>=3&&SlotCanvas.phase<=6;
				}
				if(SlotCanvas.phase>=1&&!SlotCanvas.payoutsOpen) SlotCanvas.tick();
				// Ilk yukleme ya da spin faz 1'e dondu
				if(SlotCanvas.phase==1&&before!=1) SlotCanvas.inputLocked=false;
				// && binds tighter than ||, so a state above 1 refreshes on every pass and state 1
				// only once per startGame.
				if(SlotCanvas.state>1||SlotCanvas.state==1&&!this.refreshed)
				{
					this.refreshed=true;
					SlotCanvas.refresh();
				}
			}
			catch(RuntimeException e)
			{
				// Oyun baska bir thread'de birakildi; dongu devam eder
			}
			Midlet.sleep(SlotCanvas.tickMillis);
		}
	}

	/**
	 * type 0 (hatalar, bildirimler): oyunu birakir ve menuye doner; type 1 (sunucunun ilk bildirimi):
	 * kapatilinca oyuna doner ve onu yeniden baslatir.
	 */
	void showAlert(int type, String title, String text)
	{
		SlotCanvas.releaseResources();
		Alert alert=new Alert(title,text,null,null);
		alert.setTimeout(Alert.FOREVER);
		if(type==1)
		{
			alert.setCommandListener(this);
			Midlet.display.setCurrent(alert);
			return;
		}
		Midlet.display.setCurrent(alert,this.menu());
	}

	// ===== KAYITLAR =====

	/** savedState, serverUrl, accountActive, paidMode ve launchCount'u kaydeder */
	void saveSettings()
	{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bytes);
		try
		{
			out.writeUTF(Midlet.savedState);
			// A null address is stored as empty, which startApp treats as missing and replaces
			// with the serverurl property.
			out.writeUTF(Midlet.serverUrl==null?"":Midlet.serverUrl);
			out.writeInt(Midlet.accountActive);
			out.writeInt(Midlet.paidMode);
			out.writeInt(Midlet.launchCount);
		}
		catch(Exception e){}
		// Stream errors are ignored and the bytes written so far are still stored. Store errors
		// end silently in writeRecord.
		Midlet.writeRecord(1,bytes.toByteArray());
	}

	/** Spin ve cikis tuslarini kaydeder */
	void saveRecords()
	{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bytes);
		try
		{
			Midlet.writeKeys(out,Midlet.savedFirstKeys);
			Midlet.writeKeys(out,Midlet.savedSecondKeys);
		}
		catch(Exception e){}
		Midlet.writeRecord(2,bytes.toByteArray());
	}

	private static void writeKeys(DataOutputStream out, int[] keys) throws Exception
	{
		out.writeInt(keys.length);
		for(int i=0;i<keys.length;i++) out.writeInt(keys[i]);
	}

	private static int[] readKeys(DataInputStream in) throws Exception
	{
		// A negative stored count throws, and startApp's catch then keeps the defaults for any
		// keys not yet read.
		int[] keys=new int[in.readInt()];
		for(int i=0;i<keys.length;i++) keys[i]=in.readInt();
		return keys;
	}

	private static DataInputStream readRecord(int id) throws Exception
	{
		RecordStore store=RecordStore.openRecordStore(Midlet.STORE,true);
		// finally closes the store even when the record is missing and getRecord throws.
		try { return new DataInputStream(new ByteArrayInputStream(store.getRecord(id))); }
		finally { store.closeRecordStore(); }
	}

	private static void writeRecord(int id, byte[] data)
	{
		try
		{
			RecordStore store=RecordStore.openRecordStore(Midlet.STORE,true);
			while(store.getNextRecordID()<=id) store.addRecord(null,0,0);
			store.setRecord(id,data,0,data.length);
			store.closeRecordStore();
		}
		catch(Exception e){}
	}

	// ===== TUSLAR VE GIRDI =====

	/** Tus kaydedilmis spin tuslarindan biri mi */
	static boolean isSpinKey(int keyCode, int gameAction)
	{
		return Midlet.contains(Midlet.savedFirstKeys,keyCode);
	}

	/** Tus kaydedilmis cikis tuslarindan biri mi */
	static boolean isExitKey(int keyCode, int gameAction)
	{
		return Midlet.contains(Midlet.savedSecondKeys,keyCode);
	}

	private static boolean contains(int[] keys, int keyCode)
	{
		// A 0 entry is an unused slot and never matches, not even key code 0.
		for(int i=0;i<keys.length;i++) if(keys[i]!=0&&keys[i]==keyCode) return true;
		return false;
	}

	/** Oyunda kullanici girdisi */
	static void onUserInput()
	{
		Midlet.lastInputTime=System.currentTimeMillis();
	}

	/** Oyun disinda (tus tanimlama) girdi zamanlayicisi sifirlanir */
	static void resetInput()
	{
		Midlet.lastInputTime=0L;
	}

	/** Demoyu bitiren tus kullanici girdisi sayilir */
	static void endDemo()
	{
		Midlet.onUserInput();
	}

	// ===== METIN, YAZI TIPI, SES =====

	/** /texts.txt icindeki key=value metni */
	static String getText(String key)
	{
		if(Midlet.texts==null)
		{
			Hashtable table=new Hashtable();
			try
			{
				InputStream in=Midlet.class.getResourceAsStream("/texts.txt");
				ByteArrayOutputStream bytes=new ByteArrayOutputStream();
				int ch;
				while((ch=in.read())!=-1) bytes.write(ch);
				in.close();
				String all=new String(bytes.toByteArray(),"UTF-8");
				int start=0;
				while(start<all.length())
				{
					int end=all.indexOf('\n',start);
					if(end<0) end=all.length();
					String line=all.substring(start,end);
					int equals=line.indexOf('=');
					// Lines with no '=' or starting with one are skipped. A value keeps any later
					// '=', and a repeated key keeps its last value.
					if(equals>0) table.put(line.substring(0,equals),line.substring(equals+1));
					start=end+1;
				}
			}
			catch(Exception e){}
			Midlet.texts=table;
		}
		String text=(String)Midlet.texts.get(key);
		return text==null?key:text;
	}

	/** Yuksekligi pixels'i asmayan en buyuk yazi tipi */
	static Font getFont(int pixels)
	{
		Font font=null;
		// Sizes are tried largest first. If none fits, the loop ends on the smallest, which is
		// returned anyway.
		for(int i=0;i<Midlet.FONT_SIZES.length;i++)
		{
			font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Midlet.FONT_SIZES[i]);
			if(font.getHeight()<=pixels) break;
		}
		return font;
	}

	/**
	 * Metni sozcuk sozcuk satirlara boler; satirlari width x height'a (resim varsa altina) sigan en
	 * buyuk yazi tipini dondurur. lines son satirdan sonra null ile biter.
	 */
	Font wrapText(String text, Image image, int width, int height, String[] lines)
	{
		if(image!=null) height-=image.getHeight();
		Font font=null;
		for(int i=0;i<Midlet.FONT_SIZES.length;i++)
		{
			font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Midlet.FONT_SIZES[i]);
			int count=Midlet.wrap(text,font,width,lines);
			// count < lines.length means the text fit the slots. n lines take n heights plus n-1
			// one-pixel gaps, e.g. 3 lines of 16 px need 3*17-1 = 50. When no size fits, lines
			// holds the smallest size's partial wrap.
			if(count<lines.length&&count*(font.getHeight()+1)-1<=height) break;
		}
		return font;
	}

	/** Satir sayisini, sigmazsa lines.length'i dondurur */
	private static int wrap(String text, Font font, int width, String[] lines)
	{
		StringBuffer line=new StringBuffer();
		int count=0;
		int start=0;
		// The <= lets the word after the last space through, and start then passes the end. Empty
		// text yields one empty line.
		while(start<=text.length())
		{
			int end=text.indexOf(' ',start);
			if(end<0) end=text.length();
			String word=text.substring(start,end);
			// A line only wraps when it is non-empty, so a word wider than width still gets a line
			// of its own.
			if(line.length()>0&&font.stringWidth(line.toString()+" "+word)>width)
			{
				// The last slot is kept for the null end mark, so at most lines.length-1 lines
				// hold text.
				if(count==lines.length-1) return lines.length;
				lines[count++]=line.toString();
				line.setLength(0);
			}
			if(line.length()>0) line.append(' ');
			line.append(word);
			start=end+1;
		}
		if(count==lines.length-1) return lines.length;
		lines[count++]=line.toString();
		lines[count]=null;
		return count;
	}

	/** 3 demo, 4 kol, 5 makara durdu ya da tus, 10 kazanc */
	void playSound(int id)
	{
		if(!Midlet.soundEnabled) return;
		// These are MIDI note numbers, with 60 as middle C. Any id not listed plays 79. playTone
		// takes note, length in ms and volume 0-100.
		int note=id==3?72:id==4?60:id==5?67:79;
		try { Manager.playTone(note,id==10?500:120,80); }
		catch(Exception e){}
	}

	static void sleep(long millis)
	{
		try { Thread.sleep(millis); }
		catch(InterruptedException e){}
	}

	// ===== CEVRIMICI =====

	/** Md5Digest ile anahtar */
	static String deriveKey(String text)
	{
		return new Md5Digest(text).hexDigest();
	}

	/** Metnin baytlari anahtarla XOR'lanir ve onaltilik yazilir: form ve yanit alanina uyar */
	static String encrypt(String key, String text)
	{
		StringBuffer hex=new StringBuffer();
		// getBytes here and new String in decrypt both use the platform's default encoding.
		byte[] bytes=text.getBytes();
		for(int i=0;i<bytes.length;i++)
		{
			// An empty key makes i%0 throw ArithmeticException. The byte is sign-extended before
			// the XOR, so &0xFF keeps the low eight bits; e.g. 0x41 ^ 0x61 = 0x20 gives "20".
			int b=(bytes[i]^key.charAt(i%key.length()))&0xFF;
			hex.append(Midlet.HEX.charAt(b>>4));
			hex.append(Midlet.HEX.charAt(b&15));
		}
		return hex.toString();
	}

	/** Onaltilik alani ham karakterlere cevirir */
	static String decode(String field)
	{
		StringBuffer raw=new StringBuffer();
		// Each character takes two hex digits. An odd last digit is ignored, and a non-hex pair
		// throws NumberFormatException.
		for(int i=0;i+1<field.length();i+=2) raw.append((char)Integer.parseInt(field.substring(i,i+2),16));
		return raw.toString();
	}

	/** decode edilmis alanin XOR'unu geri alir */
	static String decrypt(String key, String decoded)
	{
		byte[] bytes=new byte[decoded.length()];
		// This reverses encrypt: each decoded character is XORed with the key character at the
		// same index and keeps the low byte.
		for(int i=0;i<bytes.length;i++) bytes[i]=(byte)(decoded.charAt(i)^key.charAt(i%key.length()));
		return new String(bytes);
	}

	// ===== ISTEK TURLERI 2-7 =====

	/** Tur 2 yaniti, "img" (tur 6, loadedImage) ya da "url" (tur 7) kullaniciya gosterilir */
	void onResponse(String answer)
	{
		// For "img" the image shows without text. If no image was loaded, the word itself shows.
		Image image="img".equals(answer)?Midlet.loadedImage:null;
		Midlet.display.setCurrent(new Alert(null,image==null?answer:null,image,null));
	}

	/** Tur 3 yaniti kullaniciya gosterilir */
	void onConfig(String answer)
	{
		this.onResponse(answer);
	}

	/** Tur 4 yaniti kullaniciya gosterilir */
	void onStatus(String answer)
	{
		this.onResponse(answer);
	}

	/** Tur 5 GET spin yaniti tur 1'inkiyle ayni yere gider */
	void onSpin(String answer)
	{
		SlotCanvas.setServerData(answer);
	}
}
