package com.galretia.datadispatcher;

/**
 * Progress callback used by native code.
 */
public interface JNIProgress 
{
  /**
   * @param current the current progress value.
   * @param total the value to reach.
   */
  void progress(final int current,
                final int total);
  
  //-----------------------------------------------------------------------------------------------------------------------

  /**
   * @param currentTimeID : identification of the current progress indicator
   * @param currentState       : the current position.
   * @param globalState        : the total progress state to reach.
   */
  void progress(final int currentTimeID, 
		  			final int currentState, 
		  			final int globalState);
  
  //-----------------------------------------------------------------------------------------------------------------------

  /**
   * @param desc description of the current step
   * @param percent the progress of the current step
   */
  default void progress(final String desc, 
			int percent) {}

	//-----------------------------------------------------------------------------------------------------------------------

	/**
	 * @return true if the operation has been interrupted. false otherwise.
	 */
	boolean isInterrupted();

	//-----------------------------------------------------------------------------------------------------------------------

}
