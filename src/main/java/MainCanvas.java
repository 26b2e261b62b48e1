import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen for choosing two different keys. State 1 waits for the first key and state 2 for the
 * second; a valid pair is stored in slot 0 of the saved arrays.
 */
public final class MainCanvas extends Canvas implements Runnable
{
	private static Midlet midlet; // Ana MIDlet
	/**
	 * Presses that arrive while one is being handled are ignored.
	 */
	private static boolean busy=false; // Tus isleniyor
	private static int selectedKey; // Secili tus
	private static int state; // Durum: 1=birinci tus, 2=ikinci tus
	private static String errorText; // Hata mesaji
	private static String errorDetail; // Hata detayi
	private static int firstKey; // Bekleyen ilk tus
	private static int secondKey; // Bekleyen ikinci tus
	private static boolean running; // Calisiyor
	private static boolean blinkPhase; // Yanip sonme aşaması
	private static boolean invalidKey; // Yon tusu basildi

	/** Yapici: onceki degerleri yukler */
	public MainCanvas(Midlet midlet)
	{
		this.setFullScreenMode(true);
		MainCanvas.midlet=midlet;
		// Starts from the pair saved in slot 0, so the previous choice stays until it is replaced.
		MainCanvas.firstKey=Midlet.savedFirstKeys[0];
		MainCanvas.secondKey=Midlet.savedSecondKeys[0];
		MainCanvas.selectedKey=MainCanvas.firstKey;
		MainCanvas.state=1; // Birinci tus bekliyor
		MainCanvas.running=true;
		MainCanvas.busy=false;
		new Thread(this).start();
	}

	/** Canli guncelleme dongusu — yanip sonme efekti */
	public final void run()
	{
		while(MainCanvas.running)
		{
			// Toggled every 500 ms, so the second text line blinks on a one-second cycle.
			if(MainCanvas.blinkPhase) MainCanvas.blinkPhase=false;
			else MainCanvas.blinkPhase=true;
			this.repaint();
			Midlet.sleep(500L); // 0.5 saniyede bir guncelle
		}
	}

	public final void paint(Graphics g)
	{
		// Spin resmi
		Image spinImg=null;
		try { spinImg=Image.createImage("/img/spin.png"); } catch(Exception ex){}
		int sw=this.getWidth();
		int sh=this.getHeight();
		// Arka plan
		g.setColor(Midlet.backgroundColor);
		g.fillRect(0,0,this.getWidth(),this.getHeight());
		g.setColor(255,255,255);
		// Font boyutu hesaplama
		Font f=Midlet.getFont((((sh-20-spinImg.getHeight())/5)-1));
		g.setFont(f);
		// Centers five rows of height+1 above the image, but never closer than 5 pixels to the
		// top.
		int startY=(sh-spinImg.getHeight()-(5*(f.getHeight()+1)))/2;
		if(startY<5) startY=5;
		int y=startY;
		if(MainCanvas.state==1){
			y+=f.getHeight()+1;
			// Baslik ve yanip sonen ikinci satir
			if(MainCanvas.blinkPhase){
				String t=Midlet.getText("s18");
				// Anchor 20 is TOP|LEFT, so x is computed to center the string.
				g.drawString(t,(sw-f.stringWidth(t))/2,y,20);
				y+=f.getHeight()+1;
				String t2=Midlet.getText("s20");
				g.drawString(t2,(sw-f.stringWidth(t2))/2,y,20);
			} else {
				String t=Midlet.getText("s18");
				g.drawString(t,(sw-f.stringWidth(t))/2,y,20);
				y+=f.getHeight()+1;
			}
			// Spin image sits in the bottom-right corner.
			g.drawImage(spinImg,sw-spinImg.getWidth(),sh-spinImg.getHeight(),20);
		}
		if(MainCanvas.state==2){
			y+=f.getHeight()+1;
			// Baslik ve yanip sonen ikinci satir
			if(MainCanvas.blinkPhase){
				String t=Midlet.getText("s18");
				g.drawString(t,(sw-f.stringWidth(t))/2,y,20);
				y+=f.getHeight()+1;
				String t2=Midlet.getText("s22");
				g.drawString(t2,(sw-f.stringWidth(t2))/2,y,20);
			} else {
				String t=Midlet.getText("s18");
				g.drawString(t,(sw-f.stringWidth(t))/2,y,20);
				y+=f.getHeight()+1;
			}
			// Cikis simgesi
			try {
				Image backImg=Image.createImage("/img/quit.png");
				// Quit icon sits in the bottom-left corner.
				g.drawImage(backImg,0,sh-backImg.getHeight(),20);
			} catch(Exception ex){}
		}
		// Hata mesaji
		if(MainCanvas.errorText!=null){
			g.setColor(255,0,0);
			y+=f.getHeight()+1;
			String e=MainCanvas.errorText;
			g.drawString(e,(sw-f.stringWidth(e))/2,y,20);
			y+=f.getHeight()+1;
			String e2=MainCanvas.errorDetail;
			// errorDetail is always set together with errorText in keyPressed.
			g.drawString(e2,(sw-f.stringWidth(e2))/2,y,20);
		}
	}

	/** Tus basildi */
	public final void keyPressed(int keyCode)
	{
		int action;
		if(MainCanvas.busy) return;
		MainCanvas.busy=true;
		Midlet.resetInput();
		MainCanvas.errorText=null;
		MainCanvas.errorDetail=null;
		MainCanvas.invalidKey=false;

		// Oyun aksiyonlari gecersiz
		action=this.mapKeyToAction(keyCode);
		// Arrows count as invalid only for non-digit codes, because digit keys can also map to
		// game actions.
		if(keyCode<Canvas.KEY_NUM0||keyCode>Canvas.KEY_NUM9)
			if(action==Canvas.UP||action==Canvas.DOWN||action==Canvas.LEFT||action==Canvas.RIGHT)
				MainCanvas.invalidKey=true;

		// Gecersiz tus (rakamlar, *, #, yon tuslari, ayni tus)
		if((keyCode>=Canvas.KEY_NUM0&&keyCode<=Canvas.KEY_NUM9)||keyCode==Canvas.KEY_POUND||keyCode==Canvas.KEY_STAR||
			(MainCanvas.state==2&&MainCanvas.firstKey==keyCode)||MainCanvas.invalidKey)
		{
			MainCanvas.errorText=Midlet.getText("s23");
			MainCanvas.errorDetail=Midlet.getText("s24");
		} else {
			// Gecerli tus — birinci veya ikinci tus
			if(Midlet.soundEnabled) MainCanvas.midlet.playSound(5);
			MainCanvas.selectedKey=keyCode;

			if(MainCanvas.state==1)
			{
				// Birinci tuş kaydedildi
				MainCanvas.state=2; // Ikinci tus beklemeye gec
				MainCanvas.firstKey=MainCanvas.selectedKey;
				// The previously saved second key is shown while waiting.
				MainCanvas.selectedKey=MainCanvas.secondKey;
				this.repaint();
				MainCanvas.busy=false;
				return;
			}

			if(MainCanvas.state==2)
			{
				// Ikinci tus kaydedildi — kaydet ve menuye don
				MainCanvas.secondKey=MainCanvas.selectedKey;

				// İlk ve ikinci tus farkli mi?
				if(MainCanvas.firstKey!=MainCanvas.secondKey)
				{
					// Kaydet
					Midlet.savedFirstKeys[0]=MainCanvas.firstKey;
					Midlet.savedSecondKeys[0]=MainCanvas.secondKey;
					// Diger kayitlari sifirla
					for(int i=1;i<Midlet.savedFirstKeys.length;i++)
						Midlet.savedFirstKeys[i]=0;
					for(int i=1;i<Midlet.savedSecondKeys.length;i++)
						Midlet.savedSecondKeys[i]=0;
					MainCanvas.midlet.saveRecords();
				}

				// Menuye don
				MainCanvas.midlet.showMenu();
				// Clearing running ends the blink thread after its current sleep.
				MainCanvas.running=false;
				MainCanvas.busy=false;
				return;
			}
		}
		MainCanvas.busy=false;
	}

	/** Dokunmatik ekran — menuye don */
	public final void pointerPressed(int x, int y)
	{
		// Any touch leaves without saving.
		Midlet.resetInput();
		MainCanvas.midlet.showMenu();
		MainCanvas.running=false;
	}

	private int mapKeyToAction(int keyCode)
	{
		int action=0;
		// getGameAction throws for invalid key codes; that is treated as no action.
		try { action=this.getGameAction(keyCode); } catch(Exception ex){ action=0; }
		return action;
	}
}
