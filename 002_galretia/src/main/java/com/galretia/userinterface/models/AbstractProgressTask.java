/*
 * Runs subclass work on its own thread through execute() while tracking running and canceled
 * flags, a cumulative progress counter with a maximum, a list of recorded exceptions and a keyed
 * data table. Progress and error reports become ProgressEvent and ErrorStateEvent objects, which
 * fireEvent hands to the registered StateListener objects. cancel() ties these together: it sets
 * the canceled flag, interrupts the thread, records an interrupt exception and posts a progress
 * event. Interruption is latched in bInterrupted, so once it is seen, later checks keep answering
 * true.
 */
package com.galretia.userinterface.models;

import com.galretia.events.ErrorStateEvent;
import com.galretia.events.ProgressEvent;
import com.galretia.events.StateEvent;
import com.galretia.events.StateListener;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IRunCancel;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;

import java.util.Hashtable;
import java.util.Vector;

public abstract class AbstractProgressTask extends Thread implements ProgressIndicator, IRunCancel
{

  private Vector<StateListener> eventListeners = new Vector<StateListener>();
  private Vector<GalreTiaException> exceptions = new Vector<GalreTiaException>();
  private boolean bInterrupted = false;
  private int currentPhase = 16;
  private long progressValue = 0;
  private long progressMaxValue = 0;
  private boolean indeterminate;
  private boolean canceled = false;
  private boolean running = false;
  private Hashtable<String, Object> datas = new Hashtable<String, Object>();

  public AbstractProgressTask()
  {
  }

  public final void addEventListener( StateListener listener )
  {
    // Null listeners are dropped, so the vector passed to each event holds only non-null entries.
    if (listener != null)
      eventListeners.add( listener );
  }

  protected final void fireEvent( StateEvent event )
  {
    event.fire( eventListeners );
  }

  public final void run()
  {
    // canceled is reset on each start, and running is cleared in finally, so isRunning() turns
    // false even when execute() throws.
    this.running = true;
    this.canceled = false;
    try
    {
      execute();
    }
    finally
    {
      this.running = false;
    }
  }
  
  public final void interrupt()
  {
    if (isAlive() && !isInterrupted())
      super.interrupt();
    // The flag is set even when the thread is not alive, so interrupting before start or after
    // finish still makes isInterrupted() return true.
    this.bInterrupted = true;
  }

  protected abstract void execute();

  public final void progress( int currentPhase, long value, int type )
  {
    this.currentPhase = currentPhase;

    ProgressEvent event = new ProgressEvent( this, null, this );
    event.setProgressPhase( this.currentPhase );
    event.setProgressValue( value );
    event.setProgressType( type );

    this.fireEvent( event );
  }

  public final void progress( String description, long value, int type )
  {
    // Unlike the phase overload, this keeps the current phase unchanged and adds a description.
    ProgressEvent event = new ProgressEvent( this, null, this );
    event.setProgressPhase( this.currentPhase );
    event.setProgressDescription( description );
    event.setProgressValue( value );
    event.setProgressType( type );

    this.fireEvent( event );
  }

  public final void addException( GalreTiaException value )
  {
    exceptions.add( value );
  }

  public final GalreTiaException getLastException()
  {
    // Returns null when no exception has been recorded yet.
    if (exceptions != null && exceptions.size() > 0)
      return exceptions.lastElement();
    else
      return null;
  }

  public final void notifyErrorItem()
  {
    ErrorStateEvent event = new ErrorStateEvent( this, null, this );
    event.setException( this.getLastException() );
    this.fireEvent( event );
  }

  public final int getCurrentPhase()
  {
    return currentPhase;
  }

  public final void setCurrentPhase(int aValue)
  {
    currentPhase = aValue;
  }
  
  public final synchronized boolean isInterrupted()
  {
    if (bInterrupted)
      return true;
    try {
      // wait(0, 0) would block until notified. The one-nanosecond argument instead makes a brief
      // timed wait, which throws InterruptedException when the calling thread's interrupt status
      // is set. The catch latches that result into bInterrupted.
      this.wait( 0, 1 ); // ne pas mettre wait(0,0) !!!!!!!!!
      // Exception non declenche si pas d'erreur!
      return false;
    }
    catch (InterruptedException ie)
    {
      bInterrupted = true;
      return true;
    }
  }

  public final synchronized boolean isInterrupted( long timeout )
  {
    if (bInterrupted)
      return true;
    try {
      // A timeout of 0 waits until notified or interrupted, with no time limit.
      this.wait( timeout );
      // Exception non declenche si pas d'erreur!
      return false;
    }
    catch (InterruptedException ie)
    {
      bInterrupted = true;
      return true;
    }
  }

  public final void progressInc( int increment )
  {
    // Increments accumulate: starting from zero, two calls with 5 report 10 under the current
    // phase.
    this.progressValue += increment;
    this.progress( this.currentPhase, this.progressValue, 2 );
  }

  public final void progressInc( String description, int increment )
  {
    this.progressValue += increment;
    this.progress( description, this.progressValue, 2 );
  }

  public final void setProgressMax( long maximum )
  {
    this.progressMaxValue = maximum;
  }

  public final long getProgress()
  {
    return this.progressValue;
  }

  public final long getProgressMax()
  {
    return this.progressMaxValue;
  }

  public final void setIndeterminate( boolean indeterminate )
  {
    // Switching to determinate mode resets the maximum to 100; switching to indeterminate leaves
    // the maximum as it was.
    if (!indeterminate)
      setProgressMax( 100 );
    this.indeterminate = indeterminate;
  }

  public final boolean isIndeterminate()
  {
    return indeterminate;
  }

  public final void cancel()
  {
    this.canceled = true;
    this.interrupt();
    // The message is pushed onto the shared MessageStack and also attached to the exception, so
    // getLastException() returns this interrupt after a cancel.
    MessageInfo message = new MessageInfo( 2, "ERR-DD-INT001", "$err.UserInterrupt", null );
    MessageStack.getInstance().addMessage( message );
    ExceptionInterrupt e = new ExceptionInterrupt();
    e.setMessageInfo( message );
    e.fillInStackTrace();
    addException( e );
    // The value passed is fixed at 100 whatever progressMax holds.
    progress( this.getCurrentPhase(), 100, 13 );
  }

  public final boolean wasCanceled()
  {
    return this.canceled;
  }

  public final boolean isRunning()
  {
    return this.running;
  }

  public final void setData( String key, Object value )
  {
    // Hashtable rejects a null key or value with NullPointerException.
    this.datas.put( key, value );
  }
  public final Object getData( String key )
  {
    return this.datas.get( key );
  }
}
