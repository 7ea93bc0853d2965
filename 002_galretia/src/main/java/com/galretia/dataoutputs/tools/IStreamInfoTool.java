package com.galretia.dataoutputs.tools;

import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;

/**
 * A tool that describes the content of a stream (container, codecs, size, duration).
 */
public interface IStreamInfoTool {

    /**
     * Describe the stream.
     * @param stream the stream to look at
     * @return its description, null if the tool could not read it
     */
    public MediaFileContainer getFileContainer(Stream stream);
}
