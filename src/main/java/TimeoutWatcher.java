/*
   Thread that handles the timeout of the HttpClient
*/

final class TimeoutWatcher extends Thread
{
   /** Midlet variable */
   private final Midlet midlet;

   /**
      Constructor

      @param midlet the owning midlet
   */
   TimeoutWatcher(Midlet midlet)
   {
      this.midlet = midlet;
   }

   public final void run()
   {
            // Wait for 5 seconds
      synchronized(HttpClient.lock)
      {
         // Waits up to 5 seconds or until HttpClient.lock is notified; done is checked after,
         // because both cases return here.
         try     {  HttpClient.lock.wait(5000);   }
         catch (InterruptedException ex){}
      }

            // We done running?
      if(HttpClient.done)  {  return;  }

            // No ...
            // Timeout ERROR
      Midlet.canvas.showMessage(Midlet.getText("s80"),Midlet.getText("s81"),false);
      Midlet.canvas.repaint();
      // Counts down the seconds shown to the user, over up to 60 one-second waits.
      HttpClient.secondsLeft = 60;
      while(HttpClient.secondsLeft > 0)
      {
               // Show remaining seconds
         Midlet.canvas.showMessage(Midlet.getText("s80"),Midlet.getText("s82") + HttpClient.secondsLeft + Midlet.getText("s83"),false);
         Midlet.canvas.repaint();
               // Wait - 1 sec
         try
         {
            synchronized(HttpClient.lock)
            {
               // wait must be called while holding the lock's monitor.
               HttpClient.lock.wait(1000);
            }
         }
         catch (InterruptedException ex) { }
               // Done?
         if(HttpClient.done)  {  return;  }
               // Sub
         HttpClient.secondsLeft--;
      }

            // Timeout # 2
      Midlet.canvas.showMessage(Midlet.getText("s80"),Midlet.getText("s81"),false);
      Midlet.canvas.repaint();
   }
}
