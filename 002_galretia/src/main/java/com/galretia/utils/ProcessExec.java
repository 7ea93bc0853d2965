/*
 * Runs an external command built by CommandLineArgs and, following a bit-flag mode, decides which
 * of the process's standard input, output and error streams to keep. Output streams that are kept
 * are read line by line on low-priority StreamGobbler threads. Each line goes to doTraceLine, and
 * to doMarker for every configured marker it contains. exec blocks until the process exits and the
 * reader threads finish, then calls the error, interrupted and ended hooks in that order. exec and
 * the readers share the running flag, the process and the progress indicator, and an interrupted
 * progress indicator destroys the process.
 */
package com.galretia.utils;

import com.galretia.interfaces.ProgressIndicator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public abstract class ProcessExec {
	private static final int WAITTIME = 10;
	private static final boolean DEBUG = false;
	
	/**
	 * Reads its input until end of stream. If created with a null input, it only polls the
	 * progress indicator until running is cleared or progress reports an interruption.
	 */
	class StreamGobbler extends Thread {
		
	    private InputStream input;
	    private OutputStream output;

	    StreamGobbler(ThreadGroup tg, InputStream istream, OutputStream ostream) {
	        super(tg, "Thread-" + (istream == null ? "null" : istream.toString()));
	        input = istream;
	        output = ostream;
	    }

	    public void run() {
			BufferedReader inputStreamReader = null;
			InputStreamReader bufInputStreamReader = null;
			try {
				if (input != null) {
					bufInputStreamReader = new InputStreamReader(new BufferedInputStream(input));
					inputStreamReader = new BufferedReader(bufInputStreamReader);
				}
				String outputLine = null;
		
				// With a stream, readLine blocks, so progress interruption is only noticed after
				// the next line arrives or the stream ends.
				while (running) {
					// we read from the process) 
					
					if (inputStreamReader != null) {
						outputLine = inputStreamReader.readLine();
						if (outputLine == null)
							return;
						doTraceLine(outputLine);
						if (markers != null) { 
							for (int i = 0; i < markers.length; i++) {
								if (outputLine.indexOf(markers[i]) >= 0) {
									doMarker(markers[i], outputLine, output);
								}
							}
						}
					}
					
					if (progress != null) {						
						if (progress.isInterrupted()) {
							forceTerminate();
							interrupted = true;
							return;
						}
					} else {
						yield();
						sleep(0, 1);
					}
				}
			} catch (java.io.IOException ioe) {
				MessageStack.getInstance().addException(ioe);
			} catch (InterruptedException ie) {
				forceTerminate();
				interrupted = true;
				ei = ie;
			} finally {
				if (bufInputStreamReader != null) {
					try {
						bufInputStreamReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (inputStreamReader != null) {
					try {
						inputStreamReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	    }    
	} // end inner class StreamGobbler
	
	/**
	 * Powers of two combined with bitwise OR; for example, READ_OUTPUT_STANDARD | WRITE_INPUT is
	 * 18.
	 */
	public static final int READ_OUTPUT_NONE = 1;
	public static final int READ_OUTPUT_STANDARD = 2;
	public static final int READ_OUTPUT_ERROR = 4;
	public static final int PIPED_OUTPUT = 8;
	public static final int WRITE_INPUT = 16;

	private String[] markers = null;
	private volatile boolean running = true;
	private int readInput = READ_OUTPUT_NONE;
	private boolean error = false;
	private boolean interrupted = false;
	
	private Process p = null;
	private ProgressIndicator progress = null;
	
	private InterruptedException ei = null;
	private Exception ee = null;

	/**
	 * constructeur
	 * @param ri
	 * @param progress
	 * 
	 */
	public ProcessExec(int ri, ProgressIndicator progress) {
		readInput = ri;
		// When PIPED_OUTPUT is set, standard output is not gobbled but left open for the subclass,
		// and error output is read instead; for example, mode 10 becomes 12.
		if ((readInput & READ_OUTPUT_STANDARD) == READ_OUTPUT_STANDARD && (readInput & PIPED_OUTPUT) == PIPED_OUTPUT) {
			readInput &=  ~READ_OUTPUT_STANDARD;
			readInput |= READ_OUTPUT_ERROR;
		}
		// READ_OUTPUT_NONE cancels both read flags but keeps PIPED_OUTPUT and WRITE_INPUT; for
		// example, mode 7 becomes 1.
		if ((readInput & READ_OUTPUT_NONE) ==  READ_OUTPUT_NONE) {
			readInput &=  ~READ_OUTPUT_STANDARD;
			readInput &=  ~READ_OUTPUT_ERROR;
		}
		this.progress = progress;
	}
	
        /**
         * La commande doit exister
         * exec the commandLine
         * @param commandLine Command line to be executed 
         *                    ex (windows): "c:\\Program Files\\TestPath\\bin\\testcmd.exe" -s script -o output
         * @return true if the process terminated normally
         */
	public final boolean exec(CommandLineArgs commandLine) {
		StreamGobbler stdgobbler = null;
		StreamGobbler errgobbler = null;
		OutputStream os = null;
		InputStream istream = null;
		InputStream estream = null;
		boolean retcode = false;
		ThreadGroup tg = null;
		
		try {
			MessageStack.getInstance().addText(commandLine.toString());
			
			p = commandLine.exec();
			tg = new ThreadGroup(p.toString());
			tg.setMaxPriority(Thread.MIN_PRIORITY);
			// command standard input, kept only when WRITE_INPUT is set
			os = p.getOutputStream();
			// Unless WRITE_INPUT is set, standard input is closed so the command sees end of
			// input. The null then reaches started, the gobblers and doMarker.
			if ((readInput & WRITE_INPUT) != WRITE_INPUT) {
                try {
                    os.close();
                } catch (IOException e) {                       
                    MessageStack.getInstance().addException(e);
                }
				os = null;
			}
			// read command standard output
			istream = p.getInputStream();
			if ((readInput & READ_OUTPUT_STANDARD) == READ_OUTPUT_STANDARD) {
				stdgobbler = new StreamGobbler(tg, istream, os);
			} else if ((readInput & PIPED_OUTPUT) != PIPED_OUTPUT) {
                try {
                    istream.close();
                } catch (IOException e) {                       
                    MessageStack.getInstance().addException(e);
                }
				istream = null;
			}
			
			// read command error output
			estream = p.getErrorStream();
			if ((readInput & READ_OUTPUT_ERROR) == READ_OUTPUT_ERROR) {
				errgobbler = new StreamGobbler(tg, estream, os);
			} else {
                try {
                    estream.close();
                } catch (IOException e) {                       
                    MessageStack.getInstance().addException(e);
                }
				estream = null;
			}
			// When no output is read but a progress indicator exists, a gobbler with null input
			// still runs just to watch for interruption.
			if (errgobbler == null && stdgobbler == null) {
				if (progress != null)
					stdgobbler = new StreamGobbler(tg, null, os);
			}

			// Called before any gobbler starts, so the subclass gets the streams first.
			started(istream, os, estream);
			
			if (stdgobbler != null) {
				stdgobbler.start();
			}
			if (errgobbler != null) {
				errgobbler.start();
			}

			retcode = (p.waitFor() == 0);
			// A gobbler with no input only stops when running is cleared, whereas reading gobblers
			// stop at end of stream.
			if (stdgobbler != null && stdgobbler.input == null) running = false;
			
			// Polls every 10 ms until the reader threads finish, so every output line is delivered
			// before exec returns.
			while ( (stdgobbler != null && stdgobbler.isAlive() && !stdgobbler.isInterrupted()) ||
					(errgobbler != null && errgobbler.isAlive() && !errgobbler.isInterrupted())){
				Thread.sleep(WAITTIME);
			}
			tg.destroy();

		} catch (InterruptedException ie) {
			interrupted = true;
			retcode = false;
			ei = ie;
		} catch (Exception e) {
			error = true;
			retcode = false;
			ee = e;
		} finally {
			// Clearing running stops any polling loop. forceTerminate destroys the process only if
			// it is still alive, and leftover threads are interrupted before the group is
			// destroyed.
			running = false;
			forceTerminate();
			if (stdgobbler != null && stdgobbler.isAlive() && !stdgobbler.isInterrupted()) stdgobbler.interrupt();
			if (errgobbler != null && errgobbler.isAlive() && !errgobbler.isInterrupted()) errgobbler.interrupt();
			if (tg != null) {
				tg.interrupt();
				if (!tg.isDestroyed()) {
					try {
						tg.destroy();
					} catch (IllegalThreadStateException e) {                       
	                    MessageStack.getInstance().addException(e);
					}
				}
			}
			// Hooks run after cleanup: error before interrupted, and ended on every path.
			if (error) {
				error(ee);
			}
			if (interrupted) {
				interrupted(ei);
			}
			ended();
		}
		
		return retcode;
	}
	
	public final String[] getMarkers() {
		return markers;
	}
	
	public final void setMarkers(String[] markers) {
		this.markers = markers;
	}
	
	public final boolean isRunning() {
		return running;
	}
	
	public final void setRunning(boolean running) {
		this.running = running;
	}
	
	public final boolean isError() {
		return error;
	}
	
	public final boolean isInterrupted() {
		return interrupted;
	}
	
	/**
	 * exitValue throws IllegalThreadStateException while the process is still running, and only
	 * then is it destroyed.
	 */
	public final void forceTerminate() {
		if (p != null) {
			try {
				p.exitValue();
			} catch (IllegalThreadStateException e) {
				p.destroy();
			}
		}
	}
	
	/**
	 * for your processing
	 */
	protected abstract void started(InputStream istream, OutputStream ostream, InputStream estream);

	/**
	 * Called once for each marker found in a line, with that marker, the whole line, and the
	 * standard input stream, or null when WRITE_INPUT is not set.
	 */
	protected abstract void doMarker(String markerShort, String markerLong, OutputStream ostream);

	protected abstract void doTraceLine(String readString);

	protected abstract void interrupted(InterruptedException ie);

	protected abstract void error(Exception e);

	protected abstract void ended();
}
