package com.galretia.datadispatcher;

/**
 * Callbacks for the native block writer. progress reports blocks written out of the total.
 * isInterrupted is polled so the native side can stop writing early.
 */
public interface JNIProgress {

	/**
	 * Inform the listener about progress during the JNI writing operation
	 */
	void progress(int nbBlocksWrote, int totalNbBlocks);
	
	/**
	 * Inform the listener about current progress during multiple file writing
	 * @param currentFileIndex
	 * @param nbBlocksWrote
	 * @param totalNbBlocks
	 */
	void progress(int currentFileIndex, int nbBlocksWrote, int totalNbBlocks);
	
	/**
	 * Inform JNI that some process asks to stop the writing process
	 * @return A boolean that indicate if the process has to stop
	 */
	boolean isInterrupted();
}
