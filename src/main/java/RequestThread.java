/**
 * Single worker that runs one HTTP job at a time. Type 1 posts to serverUrl and then polls every
 * 15 s, types 2-4 post to serverUrl, 5 GETs getUrl, 6 loads an image from params, and 7 preloads
 * the URL in params.
 */
public final class RequestThread extends Thread
{
	private static Midlet midlet; // Ana MIDlet
	private static boolean running; // Thread calisiyor mu
	private static boolean paused; // Beklemede mi (cancel ile durdurulmus)
	private static int pendingRequest; // 0=yok, 1=yeni istek, 2=yoklama istegi
	private static boolean polling; // Tur 1 isteginden sonra periyodik yoklama aktif
	private static long startTime; // Yoklama zamanlayicisi baslangici
	private static Watchdog watchdog; // Zamanlayıcı thread
	private static int requestType; // Mevcut istek turu
	private static String requestParams; // Mevcut istek parametreleri
	private static volatile boolean hasNewRequest; // Yeni istek var mi
	private static int newRequestType; // Yeni istek turu
	private static String newRequestParams; // Yeni istek parametreleri

	/** Yapici: thread ve watchdog baslatir */
	public RequestThread(Midlet midlet)
	{
		RequestThread.midlet=midlet;
		RequestThread.running=true;
		// Starts paused, so the loop only sleeps until submit.
		RequestThread.paused=true;
		RequestThread.pendingRequest=0;
		RequestThread.polling=false;
		RequestThread.startTime=0;
		RequestThread.watchdog=new Watchdog(midlet,this);
		RequestThread.watchdog.start();
	}

	/** Ana donguyu isler:
	 * 1. pendingRequest>0 ise HTTP istegi yap ve sonucu callback'e bildir
	 * 2. hasNewRequest ise yeni istegi baslat
	 * 3. polling ise 15 saniyede bir yoklama istegi hazirla
	 * 4. Hicbir sey yoksa bekle */
	public final void run()
	{
		while(RequestThread.running)
		{
			if(RequestThread.pendingRequest>0)
			{
				// Bekleyen istek var, caliştir
				if(!RequestThread.paused)
				{
					try
					{
						String result=null;
						// 5, 6 ve 7 disindaki turler serverUrl'e gider
						if(RequestThread.requestType==5||RequestThread.requestType==6||RequestThread.requestType==7)
							result=null;
						else
							result=HttpClient.request(RequestThread.midlet,Midlet.serverUrl,false,RequestThread.requestParams);
						// GET spin isteği
						if(RequestThread.requestType==5)
							result=HttpClient.request(RequestThread.midlet,Midlet.getUrl,true,RequestThread.requestParams);
						// Görsel yükleme
						if(RequestThread.requestType==6)
						{
							try { Midlet.loadedImage=HttpClient.fetchImage(RequestThread.requestParams); }
							catch(Exception ex){ Midlet.loadedImage=null; }
						}
						// URL ön yükleme (http açıp kapat)
						if(RequestThread.requestType==7)
						{
							try { HttpClient.preload(RequestThread.requestParams); }
							catch(Exception ex){}
						}
						// The watchdog is reset after every job, whatever its type.
						Watchdog.reset();
						// Sonucu ilgili callback'e ilet
						if(!RequestThread.paused&&RequestThread.pendingRequest==1&&RequestThread.requestType==1) SlotCanvas.setServerData(result);
						if(!RequestThread.paused&&RequestThread.pendingRequest==1&&RequestThread.requestType==2) RequestThread.midlet.onResponse(result);
						if(!RequestThread.paused&&RequestThread.pendingRequest==1&&RequestThread.requestType==3) RequestThread.midlet.onConfig(result);
						if(!RequestThread.paused&&RequestThread.pendingRequest==1&&RequestThread.requestType==4) RequestThread.midlet.onStatus(result);
						if(!RequestThread.paused&&RequestThread.pendingRequest==1&&RequestThread.requestType==5) RequestThread.midlet.onSpin(result);
						if(!RequestThread.paused&&RequestThread.pendingRequest==1&&RequestThread.requestType==6) RequestThread.midlet.onResponse("img");
						if(!RequestThread.paused&&RequestThread.pendingRequest==1&&RequestThread.requestType==7) RequestThread.midlet.onResponse("url");
					}
					catch(Exception ex)
					{
						// Hata olduysa (cancel haric)
						if(!RequestThread.paused)
							RequestThread.midlet.showAlert(0,Midlet.getText("e1"),Midlet.getText("e2"));
					}
				}
				// Yoklama zamanlayicisini sifirla
				if(RequestThread.polling) RequestThread.startTime=0;
				RequestThread.pendingRequest=0;
			}
			if(RequestThread.hasNewRequest)
			{
				// Yeni istek geldi, degiskenleri submit ile ayni kilitte kopyala
				synchronized(RequestThread.class)
				{
					RequestThread.hasNewRequest=false;
					RequestThread.requestType=RequestThread.newRequestType;
					RequestThread.requestParams=RequestThread.newRequestParams;
				}
				// Watchdog timeout'u ayarla
				if(RequestThread.requestType==1)
				{
					Watchdog.arm(60000L); // Tur 1: 60sn
					RequestThread.polling=true;
				}
				// A type below 1 changes neither the timeout nor polling.
				if(RequestThread.requestType>=2)
				{
					Watchdog.arm(180000L); // Diger turler: 180sn
					RequestThread.polling=false;
				}
				RequestThread.pendingRequest=1;
				// The new job runs on the next pass without sleeping.
				continue;
			}
			// Tur 1 isteginden sonra periyodik yoklama
			if(RequestThread.polling)
			{
				// The first pass opens the window; a poll fires once more than 15000 ms have
				// passed.
				if(RequestThread.startTime==0) RequestThread.startTime=System.currentTimeMillis();
				long now=System.currentTimeMillis();
				if(now-RequestThread.startTime>15000L) // 15 saniyede bir
				{
					RequestThread.startTime=0;
					// Bos ise servera opcode=0 gonder
					if(!RequestThread.paused&&RequestThread.pendingRequest==0)
					{
						// The poll replaces requestParams, but requestType keeps the value of the
						// last submitted job.
						RequestThread.requestParams="opcode=0";
						RequestThread.pendingRequest=2;
						continue;
					}
				}
			}
			// Hicbir sey yok, bekle
			while(RequestThread.running)
			{
				Midlet.sleep(100L);
				if(!RequestThread.paused) break;
			}
		}
	}

	/** Yeni istek gonder */
	public static synchronized void submit(int type, String params)
	{
		RequestThread.newRequestType=type;
		RequestThread.newRequestParams=params;
		RequestThread.hasNewRequest=true;
		RequestThread.paused=false;
	}

	/** Mevcut istegi iptal et ve beklemeye gec */
	public static void cancel()
	{
		// paused is set first so the aborted request's exception and callbacks are suppressed.
		RequestThread.paused=true;
		if(RequestThread.watchdog!=null) Watchdog.reset();
		HttpClient.abort();
		RequestThread.polling=false;
		RequestThread.startTime=0;
	}

	/** Timeout: cancel + hata goster */
	public static void timeout()
	{
		// Shows an alert only if not already paused, so a timeout after cancel is silent.
		if(!RequestThread.paused)
		{
			RequestThread.cancel();
			RequestThread.midlet.showAlert(0,Midlet.getText("e1"),Midlet.getText("e7"));
		}
	}

	/** Thread ve watchdog'u tamamen durdur */
	public static void shutdown()
	{
		Watchdog.stop();
		RequestThread.cancel();
		// The loop sees this at its next check, within about 100 ms.
		RequestThread.running=false;
	}
}
