package com.galretia.persistentmodel.medialibs;

import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.RepositoryLoader;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes a media library file; the audio, video, photo and audio-video libraries share
 * this format (the audio and video libraries start from a copy of the audio-video file):
 * <pre>
 * &lt;MediaLibrary version="1.1"&gt;
 *   &lt;Folder path="/home/u/Music"&gt;            (also "Virtual" and "Virtual:&lt;playlist&gt;")
 *     &lt;Media path="/home/u/Music/a.mp3" title="" artist="" album="" genre="" track="0" year="0" .../&gt;
 *   &lt;/Folder&gt;
 * &lt;/MediaLibrary&gt;
 * </pre>
 * Medias whose type does not belong to the library are skipped on load. Attachments are not
 * saved: the scan finds them again.
 */
public abstract class MediaLibDirLoader extends RepositoryLoader {

    private static final String ROOTTAG = "MediaLibrary";
    private static final String FOLDERTAG = "Folder";
    private static final String MEDIATAG = "Media";

    /** the library loaded or saved */
    private final MediaLibDirectory directory;

    /**
     * @param repoPath path of the library file
     * @param directory the library to load or save
     */
    protected MediaLibDirLoader(String repoPath, MediaLibDirectory directory) {
        super(repoPath);
        this.directory = directory;
    }

    @Override
    protected String getRootTag() {
        return ROOTTAG;
    }

    @Override
    protected String getElementTag() {
        return FOLDERTAG;
    }

    /**
     * Empties the library (a reload replaces its content) and reads the file version.
     */
    @Override
    protected void initLoad(Element rootElement) {
        Set<String> folders = new HashSet<String>(directory.getFolders());
        for (String folder : folders)
            directory.removeFolder(folder);
        String version = rootElement.getAttribute("version");
        directory.setVersion(version.length() > 0 ? version : "0.0");
    }

    /**
     * Reads one folder and its medias.
     */
    @Override
    protected int initElement(Element element) {
        String folderPath = element.getAttribute("path");
        if (folderPath.length() == 0)
            return 0;
        directory.addFolder(folderPath, false);
        int count = 0;
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE || !MEDIATAG.equals(node.getNodeName()))
                continue;
            MediaReference ref = readMedia((Element) node);
            if (ref != null) {
                directory.addMedia(folderPath, ref);
                count++;
            }
        }
        return count;
    }

    /**
     * @return the media described by the element, null if it does not belong to this library
     */
    private MediaReference readMedia(Element media) {
        String path = media.getAttribute("path");
        if (path.length() == 0)
            return null;
        MediaReference ref = directory.getMediaRefFactory().newMediaReference(path);
        if (ref == null || !directory.isRightType(ref.getType()))
            return null;
        ref.setTitle(media.getAttribute("title"));
        ref.setDescription(media.getAttribute("description"));
        ref.setArtist(media.getAttribute("artist"));
        ref.setAlbum(media.getAttribute("album"));
        ref.setGenre(media.getAttribute("genre"));
        ref.setDataSourceName(media.getAttribute("datasource"));
        ref.setPodcastName(media.getAttribute("podcast"));
        ref.setImage(media.getAttribute("image"));
        ref.setTrackNum(getInt(media, "track"));
        ref.setYear(getInt(media, "year"));
        ref.setDuration(getInt(media, "duration"));
        ref.setFileSize(getLong(media, "size"));
        ref.setFileDate(getLong(media, "date"));
        ref.setHidden(Boolean.parseBoolean(media.getAttribute("hidden")));
        ref.setProtection(Boolean.parseBoolean(media.getAttribute("protection")));
        ref.setValidLicense(!"false".equals(media.getAttribute("license")));
        ref.setPreserveFileName(!"false".equals(media.getAttribute("preserveName")));
        ref.setInlineImage(Boolean.parseBoolean(media.getAttribute("inlineImage")));
        ref.setTagsLoaded(Boolean.parseBoolean(media.getAttribute("tags")));
        return ref;
    }

    /**
     * Writes the file version (the current one).
     */
    @Override
    protected void initSave(Element rootElement) {
        rootElement.setAttribute("version", MediaLibDirectory.CODELASTVERSION);
        directory.setVersion(MediaLibDirectory.CODELASTVERSION);
    }

    /**
     * @return the folder paths of the library
     */
    @Override
    protected Set<String> getKeys() {
        return new LinkedHashSet<String>(directory.getFolders());
    }

    /**
     * Writes one folder and its medias.
     */
    @Override
    protected void addElement(String key, Element rootElement) {
        Document doc = rootElement.getOwnerDocument();
        Element folder = doc.createElement(FOLDERTAG);
        folder.setAttribute("path", text(key));
        for (MediaReference ref : directory.getMediasByFolder(key)) {
            Element media = doc.createElement(MEDIATAG);
            media.setAttribute("path", text(ref.getPath()));
            media.setAttribute("title", text(ref.getTitle()));
            media.setAttribute("description", text(ref.getDescription()));
            media.setAttribute("artist", text(ref.getArtist()));
            media.setAttribute("album", text(ref.getAlbum()));
            media.setAttribute("genre", text(ref.getGenre()));
            media.setAttribute("datasource", text(ref.getDataSourceName()));
            media.setAttribute("podcast", text(ref.getPodcastName()));
            media.setAttribute("image", text(ref.getImage()));
            media.setAttribute("track", String.valueOf(ref.getTrackNum()));
            media.setAttribute("year", String.valueOf(ref.getYear()));
            media.setAttribute("duration", String.valueOf(ref.getDuration()));
            media.setAttribute("size", String.valueOf(ref.getFileSize()));
            media.setAttribute("date", String.valueOf(ref.getFileDate()));
            media.setAttribute("hidden", String.valueOf(ref.isHidden()));
            media.setAttribute("protection", String.valueOf(ref.hasProtection()));
            media.setAttribute("license", String.valueOf(ref.hasValidLicense()));
            media.setAttribute("preserveName", String.valueOf(ref.isPreserveFileName()));
            media.setAttribute("inlineImage", String.valueOf(ref.hasInlineImage()));
            media.setAttribute("tags", String.valueOf(ref.hasTagsLoaded()));
            folder.appendChild(media);
        }
        rootElement.appendChild(folder);
    }

    private static int getInt(Element element, String name) {
        try {
            return Integer.parseInt(element.getAttribute(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long getLong(Element element, String name) {
        try {
            return Long.parseLong(element.getAttribute(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return the value without the characters XML 1.0 cannot hold (tags may contain any byte), "" for null
     */
    private static String text(String value) {
        if (value == null)
            return "";
        StringBuilder sb = null;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean valid = c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xD7FF)
                    || (c >= 0xE000 && c <= 0xFFFD) || Character.isSurrogate(c);
            if (!valid && sb == null)
                sb = new StringBuilder(value.substring(0, i));
            else if (valid && sb != null)
                sb.append(c);
        }
        return (sb == null) ? value : sb.toString();
    }
}
