import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.lcdui.Image;

/**
 * HTTP istemcisi — sistem genelinde GET/POST/preload/image yukleme islemlerini yurutur.
 * Tum HTTP islemleri RequestThread uzerinden baslar.
 */
public final class HttpClient
{
	static int secondsLeft;
	// TimeoutWatcher ile paylasilan monitor nesnesi ve bitti bayragi
	static Object lock;
	static boolean done;
	// Paylasilan baglanti degiskenleri
	private static HttpConnection connection = null;
	private static InputStream inputStream = null;
	private static OutputStream outputStream = null;
	private static boolean aborted = false;

	/** HTTP istegi yapar: url=ServerAddr, useGet=true ise GET, false ise POST, params=query string
	 *  TimeoutWatcher ile guvenceli yanit bekler. */
	public static String request(Midlet midlet, String url, boolean useGet, String params) throws IOException
	{
		// Tek bir monitor nesnesi ile senkronize et
		lock=new Object();
		// Cleared before the watcher starts so it does not see the finished flag from the previous
		// request.
		done=false;
		aborted=false;
		new TimeoutWatcher(midlet).start();

		try
		{
			// GET istegi
			if(useGet)
			{
				// The third argument true asks the connection to raise timeout exceptions; the
				// POST branch passes false.
				connection=(HttpConnection)Connector.open(url,Connector.READ,true);
				connection.setRequestMethod(HttpConnection.GET);
			}
			// POST istegi
			else
			{
				// Midlet.forceGet ise POST yerine GET kullan
				if(Midlet.forceGet)
				{
					// params is appended after "?" unchanged, so it must already be in
					// query-string form.
					connection=(HttpConnection)Connector.open(url+"?"+params,Connector.READ,true);
					connection.setRequestMethod(HttpConnection.GET);
				}
				else
				{
					connection=(HttpConnection)Connector.open(url,Connector.READ_WRITE,false);
					connection.setRequestMethod(HttpConnection.POST);
					connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
					outputStream=connection.openOutputStream();
					// getBytes uses the platform default encoding.
					outputStream.write(params.getBytes());
					outputStream.close();
					outputStream=null;
				}
			}
			// Yanit oku
			inputStream=connection.openInputStream();
			StringBuffer sb=new StringBuffer();
			int ch;
			int charCount=0;
			// Reading stops at end of stream, at the first '@' (not kept), or once abort() sets
			// aborted.
			while(!aborted&&(ch=inputStream.read())!=-1&&ch!='@')
			{
				// charCount is tested before it is incremented, so at most 3501 characters are
				// kept.
				if(charCount++>3500) break; // 3500 karakter limiti
				// Each byte becomes one char, so multibyte text is not decoded.
				sb.append((char)ch);
			}
			String response=sb.toString();

			// Watchdog thread'ini durdur
			done=true;
			synchronized(lock){lock.notify();}
			return response;
		}
		finally
		{
			// Watchdog thread'ini durdur
			done=true;
			// This runs on both success and exception, so the watcher is always released.
			synchronized(lock){lock.notify();}
			// Kaynaklari temizle
			if(outputStream!=null){outputStream.close();outputStream=null;}
			if(inputStream!=null){inputStream.close();inputStream=null;}
			if(connection!=null){connection.close();connection=null;}
		}
	}

	// ===== KESISME =====

	/** Bekleyen HTTP istegini iptal eder */
	public static void abort()
	{
		try
		{
			// Setting aborted first makes the read loops exit; exceptions from closing are
			// swallowed, so abort never throws.
			aborted=true;
			if(inputStream!=null){inputStream.close();inputStream=null;}
			if(connection!=null){connection.close();connection=null;}
			outputStream=null;
			connection=null;
			inputStream=null;
		}
		catch(Exception e)
		{
		}
	}

	// ===== RESIM YUKLEME =====

	/** HTTP/HTTPS URL'sinden resmi yukler, diger durumlarda null verir */
	public static Image fetchImage(String url) throws IOException
	{
		// HTTP URL'sinden resmi yukle
		if(url.startsWith("http:"))
		{
			HttpConnection conn=null;
			DataInputStream dis=null;
			try
			{
				conn=(HttpConnection)Connector.open(url);
				// Any status other than 200 yields null rather than an exception.
				if(conn.getResponseCode()!=HttpConnection.HTTP_OK) return null;
				int len=(int)conn.getLength();
				conn.getType();
				// A missing length (-1) or zero length yields null, because the buffer is sized
				// from the header.
				if(len<=0) return null;
				dis=conn.openDataInputStream();
				byte[] buf=new byte[len];
				// readFully throws EOFException if fewer than len bytes arrive.
				dis.readFully(buf);
				return Image.createImage(buf,0,len);
			}
			finally
			{
				if(dis!=null)dis.close();
				if(conn!=null)conn.close();
			}
		}
		// HTTPS URL'sinden resmi yukle
		if(url.startsWith("https:"))
		{
			HttpsConnection conn=null;
			DataInputStream dis=null;
			try
			{
				conn=(HttpsConnection)Connector.open(url);
				if(conn.getResponseCode()!=HttpsConnection.HTTP_OK) return null;
				int len=(int)conn.getLength();
				conn.getType();
				if(len<=0) return null;
				dis=conn.openDataInputStream();
				byte[] buf=new byte[len];
				dis.readFully(buf);
				return Image.createImage(buf,0,len);
			}
			finally
			{
				if(dis!=null)dis.close();
				if(conn!=null)conn.close();
			}
		}
		// Any other scheme yields null.
		return null;
	}

	// ===== URL ON YUKLEME =====

	/** URL ön yükleme — kisa GET istegi yapar (sonuc goz ardi edilir) */
	public static void preload(String url) throws IOException
	{
		aborted=false;
		try
		{
			connection=(HttpConnection)Connector.open(url,Connector.READ,true);
			connection.setRequestMethod(HttpConnection.GET);
			inputStream=connection.openInputStream();
			int ch;int charCount=0;
			// Reads at most 102 characters and discards them.
			while(!aborted&&(ch=inputStream.read())!=-1&&ch!='@')
				if(charCount++>100) break; // Preload icin daha az limit
		}
		finally
		{
			if(inputStream!=null){inputStream.close();inputStream=null;}
			if(connection!=null){connection.close();connection=null;}
		}
	}
}
