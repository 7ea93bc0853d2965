package com.galretia.persistentmodel.medias;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.exceptions.ExceptionCantWriteMediaFile;
import com.galretia.utils.FileHelper;

import java.io.File;
import java.util.Vector;

public abstract class MediaReference {

    // Media Types Constants
    public final static int TYPE_UNKNOWN    =       0 ;
    public final static int TYPE_AUDIO      =       1 ;
    public final static int TYPE_VIDEO      =       2 ;
    public final static int TYPE_IMAGE      =       3 ;
    /** Same as TYPE_IMAGE (name used by the thumbnails cache) */
    public final static int TYPE_PHOTO      =       TYPE_IMAGE ;


    /* Common Attributes and their Types*/
    private boolean   hidden            = false ;
    private String    title             = ""    ;
    private String    description       = ""    ;
    private String    path                      ;
    private String    id                        ;    /**  MD5 of file path  **/

    private String    artist            = ""    ;
    private String    album             = ""    ;                // Defaults to Parent Folder Name
    private String    genre             = ""    ;
    private String    dataSourceName    = ""    ;
    private int       trackNum          = 0     ;
    private int       year              = 0     ;
    private int       duration          = 0     ;                // in seconds
    private String    podcastName       = ""    ;
    private String    image             = ""    ;
    /**
     * 0 matches TYPE_UNKNOWN until setType is called.
     */
    private int       type              = 0     ;
    private String    typeName          = ""    ;
    private Vector<MediaAttachment> attachments = new Vector<MediaAttachment>()  ;
    private String    fileExt                   ;         // e.g. "mp3"
    private long      fileSize          = 0     ;
    private long      fileDate          = 0     ;
    private boolean   protection        = false ;
    /**
     * A license counts as valid until it is explicitly cleared.
     */
    private boolean   validLicense      = true  ;
    private boolean   preserveFileName  = true  ;


    /**            Miscelleanous status        **/
    private boolean   tagsLoaded        = false ;
    private boolean   error             = false ;


    private boolean   imageModified     = false ;
    private boolean   inlineImage       = false ;


    /**
     * Constructor
     * @param filePath to associate media and tag
     */
    protected MediaReference ( String filePath ) {

        path = filePath ;
        // The extension is whatever follows the last dot, so "/music/song.mp3" gives "mp3". With
        // no dot, lastIndexOf returns -1 and the whole path is kept. A dot in a folder name alone
        // ("/a.b/c") gives "b/c". A null path leaves fileExt null.
        if ( path != null )
          fileExt = path.substring(path.lastIndexOf('.')+1);

        // Type name falls back to empty while the extension itself stays unset
        String ext = fileExt ;
        if ( ext == null )
                ext = ""    ;

        // The type name is the upper-cased extension, so "mp3" becomes "MP3". A null path gives an
        // empty type name rather than a null one.
        setTypeName ( ext.toUpperCase()) ;

        // The id is derived from the path argument as given, so two references built from the same
        // path string share an id.
        setId ( FileHelper.md5FromString( filePath ) ) ;

    }


    /**
      * Copy Common Attributes from Another Reference
      * @param source reference to copy attributes from
      */
    public final void copyAttributes (MediaReference source) {

        // Only these descriptive fields are copied. Path, id, type, type name, duration, file
        // data, flags and attachments keep this reference's own values. A null source throws
        // NullPointerException.
        title           = source.title              ;
        description     = source.description        ;
        artist          = source.artist             ;
        album           = source.album              ;
        dataSourceName  = source.dataSourceName     ;
        genre           = source.genre              ;
        trackNum        = source.trackNum           ;
        year            = source.year               ;
        image           = source.image              ;
        // The modified flag travels with the image, so a copied image that was pending a save
        // stays pending here.
        imageModified   = source.imageModified      ;
        podcastName     = source.podcastName        ;

    }   // copyAttributes


    /**
     * @return the album
     */
    public final String getAlbum() {
        return album;
    }


    /**
     * @param album to set
     */
    public final void setAlbum(String album) {
        this.album = album;
    }


    /**
     * @return the artist
     */
    public final String getArtist() {
        return artist;
    }


    /**
     * @param artist to set
     */
    public final void setArtist(String artist) {
        this.artist = artist;
    }


    /**
     * @return the description
     */
    public final String getDescription() {
        return description;
    }


    /**
     * @param description the description to set
     */
    public final void setDescription(String description) {
        this.description = description;
    }


    /**
     * @return the id
     */
    public final String getId() {
        return id;
    }


    /**
     * @param id the id to set
     */
    public final void setId(String id) {
        this.id = id;
    }


    /**
     * @return the title
     */
    public final String getTitle() {
        return title;
    }


    /**
     * @param title the title to set
     */
    public final void setTitle(String title) {
        this.title = title;
    }


    /**
     * @return the hidden
     */
    public final boolean isHidden() {
        return hidden;
    }


    /**
     * @param hidden the hidden to set
     */
    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }


    /**
     * @return the path
     */
    public final String getPath() {
        return path;
    }


    /**
     * @return the track number
     */
    public final int getTrackNum() {
        return trackNum;
    }


    /**
     * @param order the track number to set
     */
    public final void setTrackNum(int order) {
        this.trackNum = order;
    }


    /**
     * @return the type
     */
    public final int getType() {
        return type;
    }


    /**
     * @param type the type to set
     */
    public final void setType(int type) {
        this.type = type;
    }


    /**
    * @return the error
    */
    public final boolean isError() {
        return error;
    }


    /**
    * @param error the error to set
    */
    public final void setError(boolean error) {
        this.error = error;
    }


    /**
     * @return the tagsLoaded
     */
    public final boolean hasTagsLoaded() {
        return tagsLoaded;
    }


    /**
     * @param tagsLoaded the tagsLoaded to set
     */
    public final void setTagsLoaded(boolean tagsLoaded) {
        this.tagsLoaded = tagsLoaded;
    }


    /**
     * Load the Metadata from the Media File Into the Media Structure
     * @param forceReload if force reload data and tags from file
     */
    public abstract void loadTags(boolean forceReload) throws ExceptionCantParseMediaFile ;


    /**
     * Save the Media Metadata into the Media File
     */
    public abstract void saveTags() throws ExceptionCantWriteMediaFile;


    /**
     * @return the type name
     */
    public final String getTypeName() {
        return typeName;
    }


    /**
     * @param typeName Set Type Name.
     */
    public final void setTypeName (String typeName) {
        this.typeName = typeName;
    }


    /**
     * Retrieves the file Extension
     * @return File extension without trailing dot
     */
    public final String getFileExt() {
        return fileExt;
    }


    /**
     * @return File Size.
     */
    public final long getFileSize() {
        return fileSize;
    }


    /**
     * @param fileSize the fileSize to set
     */
    public final void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }


    /**
     * @return File Date.
     */
    public final long getFileDate() {
        return fileDate;
    }


    /**
     * @param fileDate the fileDate to set
     */
    public final void setFileDate(long fileDate) {
        this.fileDate = fileDate;
    }


    /**
     * @return the datasource
     */
    public final String getDataSourceName() {
        return dataSourceName;
    }


    /**
     * @param datasource the datasource to set
     */
    public final void setDataSourceName(String datasource) {
        this.dataSourceName = datasource;
    }


    /**
     * @return the genre
     */
    public final String getGenre() {
        return genre;
    }


    /**
     * @param genre the genre to set
     */
    public final void setGenre(String genre) {
        this.genre = genre;
    }


    /**
     * @return the protection
     */
    public final boolean hasProtection() {
        return protection;
    }


    /**
     * @param protection the protection to set
     */
    public final void setProtection(boolean protection) {
        this.protection = protection;
    }


    /**
     * @return the validLicense
     */
    public final boolean hasValidLicense() {
        return validLicense;
    }


    /**
     * @param validLicense the validLicense to set
     */
    public final void setValidLicense(boolean validLicense) {
        this.validLicense = validLicense;
    }


    /**
     * @return the image
     */
    public final String getImage() {
        return image;
    }


    /**
     * @param image the image to set
     */
    public final void setImage(String image) {
        // The flag is set only when a non-null image differs from the current one. Setting the
        // same value, or null, clears the flag even if an earlier change was never saved.
        if (( null != image ) && ( !image.equals(this.image))) {
            imageModified = true ;
        }   // if
        else
            imageModified = false ;
        // Null is stored as given, so getImage can return null after this call.
        this.image = image;
    }


    /**
     * @return the year
     */
    public final int getYear() {
        return year;
    }


    /**
     * @param year the year to set
     */
    public final void setYear(int year) {
        this.year = year;
    }


    /**
     * @return the duration in seconds (0 when unknown)
     */
    public final int getDuration() {
        return duration;
    }


    /**
     * @param duration the duration in seconds
     */
    public final void setDuration(int duration) {
        this.duration = duration;
    }


    /**
     * @return the preserveFileName
     */
    public final boolean isPreserveFileName() {
        return preserveFileName;
    }


    /**
     * @param preserveFileName the preserveFileName to set
     */
    public final void setPreserveFileName(boolean preserveFileName) {
        this.preserveFileName = preserveFileName;
    }


    /**
     * Extract Attached Image within Media into an Image File
     * @param dest The file to create with the media artwork
     */
    public abstract void extractAttachedPicture(String dest);


    /**
     * @return Media MIME type
     */
    public abstract String getMimeType();


    /**
     * @return the imageModified
     */
    protected final boolean isImageModified() {
        return imageModified;
    }


    /**
     * @param imageModified the imageModified to set
     */
    protected final void setImageModified(boolean imageModified) {
        this.imageModified = imageModified;
    }


    /**
     * @return the inlineImage
     */
    public final boolean hasInlineImage() {
        return inlineImage;
    }


    /**
     * @param inlineImage the inlineImage to set
     */
    public final void setInlineImage(boolean inlineImage) {
        this.inlineImage = inlineImage;
    }


    /**
     * @return the attachments
     */
    public final Vector<MediaAttachment> getAttachments() {
        // This returns the live vector, so callers that modify it change this reference directly.
        return attachments;
    }


    /**
     * Get Attachments of a Given Type
     * @param type of attachments to retrieve
     * @param contents Content Type of Attachments to Retrieve
     * @return Vector of Retrieved Attachments
     */
    public final Vector<MediaAttachment> getAttachments(final String type, final String[] contents ) {

        // The result is a new vector, but it holds the same attachment objects as this reference.
        Vector<MediaAttachment> selectedAttachments = new Vector<MediaAttachment> ();

        for (MediaAttachment attachment : attachments ) {
            // The type must match exactly (case-sensitive). The content must equal one of the
            // requested values.
            if ( attachment.getType().equals(type) ) {
                // Check if Attachment Content Match the Requested Content
                for (int i = 0; i < contents.length; i++) {
                    // An empty contents array selects nothing. A null array throws once any
                    // attachment matches the type.
                    if ( attachment.getContent().equals(contents[i])) {
                        selectedAttachments.add(attachment) ;
                        // The break keeps an attachment from being added twice when contents lists
                        // the same value more than once. The original order is kept.
                        break;
                    }
                }
            }
        }
        return selectedAttachments;
    }


    /**
     * @param attachments the attachments to set
     */
    public final void setAttachedSubtitles(Vector<MediaAttachment> attachments) {
        // This replaces the whole attachment list with the caller's own vector; it is not copied.
        // A null argument makes later getAttachments and addAttachment calls throw.
        this.attachments = attachments;
    }


    /**
     * @return the podcastName
     */
    public final String getPodcastName() {
        return podcastName;
    }


    /**
     * @param podcastName Sets Podcast Name.
     */
    public final void setPodcastName (String podcastName) {
        this.podcastName = podcastName;
    }


    /**
     * Adds an Attachment.
     * @param attachment to add
     */
    public final void addAttachment (MediaAttachment attachment ) {

        // Duplicates are detected with MediaAttachment.equals, so an equal attachment is silently
        // ignored. The contains check and the add are two separate calls on the vector, not one
        // atomic step.
        if ( ! attachments.contains(attachment))
                attachments.add(attachment) ;

    } // addAttachment


    /**
     * Uses Parent Folder Name as Default Album Name.
     */
    protected final void setDefaultAlbum () {

        // The path must be non-null and have a parent directory. For example, "/music/Live/a.mp3"
        // sets the album to "Live". A bare file name makes getParentFile return null, and the call
        // then throws.
        File basePath = new File( getPath());

        // Constructing a File never yields null, so this check always passes.
        if( basePath != null ){
                setAlbum( basePath.getParentFile().getName());
        }   // if

    }   // setDefaultAlbum

}
