/**
 * Istek zamanlayicisi: arm ile kurulur, sure reset gelmeden dolarsa RequestThread.timeout() cagirir.
 */
final class Watchdog implements Runnable
{
	private static Watchdog current; // Calisan zamanlayici; stop ile null olur
	private static long deadline; // 0=kurulu degil

	/** Yapici: yeni zamanlayici eskisinin yerini alir */
	Watchdog(Midlet midlet, RequestThread requestThread)
	{
		// Replacing current ends the old thread's loop at its next check, and clearing deadline
		// keeps an old deadline from firing.
		Watchdog.current=this;
		Watchdog.deadline=0;
	}

	/** Zamanlayici thread'ini baslatir */
	void start()
	{
		new Thread(this).start();
	}

	/** Suresi dolan istekte timeout'u tetikler */
	public final void run()
	{
		while(Watchdog.current==this)
		{
			Midlet.sleep(100L);
			long due=Watchdog.deadline;
			// Checks run every 100 ms, so a timeout fires up to about that late, and only once per
			// arm.
			if(due!=0&&System.currentTimeMillis()>=due&&Watchdog.current==this)
			{
				Watchdog.deadline=0;
				RequestThread.timeout();
			}
		}
	}

	/** Zamanlayiciyi millis sonrasina kurar */
	static void arm(long millis)
	{
		Watchdog.deadline=System.currentTimeMillis()+millis;
	}

	/** Zamanlayiciyi kapatir */
	static void reset()
	{
		Watchdog.deadline=0;
	}

	/** Thread'i bitirir */
	static void stop()
	{
		Watchdog.current=null;
		Watchdog.deadline=0;
	}
}
