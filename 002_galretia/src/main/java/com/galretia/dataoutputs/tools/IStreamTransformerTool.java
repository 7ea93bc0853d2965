package com.galretia.dataoutputs.tools;

import com.galretia.basetype.DeviceMediaConfig;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.interfaces.ProgressIndicator;

/**
 * A tool that transforms (transcodes, resizes) a stream into the format of a target container.
 */
public interface IStreamTransformerTool {

    /**
     * Transform the source stream.
     * @param source the stream to transform
     * @param target the stream written (its file reference may be null: the tool chooses one)
     * @param targetContainer the format wanted
     * @param pi progress of the transformation (phase 65536)
     * @param sourceInfo description of the source (see IStreamInfoTool), may be null for images
     * @param cfg output settings of the device, may be null
     * @return true if the target was written
     */
    public boolean doTransform(Stream source, Stream target, MediaFileContainer targetContainer,
            ProgressIndicator pi, MediaFileContainer sourceInfo, DeviceMediaConfig cfg);
}
