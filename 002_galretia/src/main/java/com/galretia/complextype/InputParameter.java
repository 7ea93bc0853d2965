package com.galretia.complextype;

import com.galretia.datadispatcher.ISynchronizer;
import com.galretia.interfaces.IInputParameter;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;
import com.galretia.utils.XMLHelper;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * A parameter the user sets (a transport parameter of a device...), read from a
 * &lt;Parameter id name uitype default length allowedchars/&gt; element.
 * <br>A default value may name a user folder with a token (%MYMUSIC%, %MYVIDEOS%, %MYPICTURES%):
 * see {@link #parseValue(String)} and {@link #initHashMap()}.
 */
public final class InputParameter implements IInputParameter {

    private String id;
    private String name;
    private String uiType;
    private String defaultValue;
    private int length;
    private String allowedChars;

    public InputParameter() {
    }

    public void load(Element element) {
        id = element.getAttribute("id");
        name = element.getAttribute("name");
        uiType = element.getAttribute("uitype");
        defaultValue = element.getAttribute("default");
        length = XMLHelper.getIntegerAttribute(element, "length");
        allowedChars = element.getAttribute("allowedchars");
    }

    public String getId() {
        return id;
    }

    /**
     * @return the label of the parameter (message key or text)
     */
    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public int getLength() {
        return length;
    }

    public String getAllowedChars() {
        return allowedChars;
    }

    public String getUIType() {
        return uiType;
    }

    /**
     * @return the user folders known on this system, by token (e.g. "%MYMUSIC%" -> "/home/u/Music/")
     */
    public HashMap<String, String> initHashMap() {
        HashMap<String, String> folders = new HashMap<String, String>();
        putFolder(folders, ISynchronizer.SUBFOLDERLOCALMYMUSIC, JNIUtils.getMyMusicFolder());
        putFolder(folders, ISynchronizer.SUBFOLDERLOCALMYVIDEOS, JNIUtils.getMyVideosFolder());
        putFolder(folders, ISynchronizer.SUBFOLDERLOCALMYPICTURES, JNIUtils.getMyPicturesFolder());
        return folders;
    }

    private static void putFolder(HashMap<String, String> folders, String token, File folder) {
        if (folder != null) {
            folders.put(token, FileHelper.ensureLastFSEP(folder.getAbsolutePath()));
        }
    }

    /**
     * @param value a parameter value
     * @return the first %TOKEN% of the value, or the value itself when it holds none
     */
    public String parseValue(String value) {
        if (value == null) {
            return null;
        }
        int start = value.indexOf('%');
        int end = start < 0 ? -1 : value.indexOf('%', start + 1);
        if (end < 0) {
            return value;
        }
        return value.substring(start, end + 1);
    }
}
