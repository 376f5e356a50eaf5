/*
 * Holds the metadata for a file linked to an entity, which is identified by entityGuid and
 * entityType: its name, lower-cased extension, size, creation time and a status code.
 * getObjectFromCursor builds an instance from a database row through the constructor. The
 * constructor lower-cases the extension and derives fileType from it. getImageResourceForType maps
 * that type to an icon, and getMimeType maps the extension to a MIME type. Content can be attached
 * as a File, a byte array, a Bitmap or a Uri, and each is set independently of the others.
 */
package cydania.g360.data.resources;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import cydania.g360.R;
import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.interfaces.IHasName;
import cydania.g360.util.DatabaseHelper;

import java.io.File;
import java.util.UUID;

public class EntityBlob extends AbstractMomentEntity<UUID> implements IHasName {

    /**
     * File-type codes produced by getFileTypeForExtension and stored in fileType; TYPE_OCTET has
     * no case in getImageResourceForType, so it shows the unknown icon.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_PDF = 2;
    public static final int TYPE_TEXT = 3;
    public static final int TYPE_DOC = 4;
    public static final int TYPE_EXCEL = 5;
    public static final int TYPE_AUDIO = 6;
    public static final int TYPE_OCTET = 7;
    public static final int TYPE_VIDEO = 8;

    /**
     * Codes kept in the status field; a new instance starts at 0, which equals STATUS_AVAILABLE,
     * because neither the constructor nor getObjectFromCursor sets status.
     */
    public static final int STATUS_AVAILABLE = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_LOADED = 2;
    public static final int STATUS_DELETED = 3;
    public static final int STATUS_PENDING = 4;

    public static final int STATUS_UPLOAD_READY = 10;
    public static final int STATUS_UPLOAD_RUNNING = 11;
    public static final int STATUS_UPLOAD_DONE = 12;
    public static final int STATUS_UPLOAD_AND_DELETE_DONE = 13;

    /**
     * Values read from the creation_type column by getObjectFromCursor; until then creationType
     * stays 0, which equals CREATIONTYPE_SERVER.
     */
    public static final int CREATIONTYPE_SERVER = 0;
    public static final int CREATIONTYPE_CLIENT = 1;

    /**
     * Strings for entityType, which has no setter and so keeps its constructor value.
     */
    public static final String ENTITYTYPE_GEO="GeoObject";
    public static final String ENTITYTYPE_VALUE="Value";
    public static final String ENTITYTYPE_TASK="Task";
    public static final String ENTITYTYPE_TASKDESC="TaskDescription";
    public static final String ENTITYTYPE_TASKSLOT="TaskSlot";
    public static final String ENTITYTYPE_FORM="FormInstance";
    public static final String ENTITYTYPE_PROJECT="Project";
    public static final String ENTITYTYPE_GLOBAL="Global";
    public static final String ENTITYTYPE_RESOURCE="Resource";

    /**
     * Always lower-cased by the constructor and kept without a dot, since getName inserts the dot
     * itself.
     */
    private String fileExtension;
    private String fileName;
    private String entityType;
    private long creationDate;
    private long size;
    private File contentFile;
    private UUID entityGuid;
    private Uri localURI;
    /**
     * Derived once from fileExtension in the constructor; neither field has a setter, so the two
     * stay in step.
     */
    private int fileType;
    private int status;
    /**
     * isChecked starts true; active starts true but getObjectFromCursor overwrites it from the
     * active column.
     */
    private boolean isChecked;
    private boolean active;
    private int totalParts;
    private int actPart;
    private String projectRef;
    private byte[] content;
    private String taskId;
    private int creationType;
    private String entityComment;

    //Hier verschiedene Größen für Skalierung der Bilder
    public static final int MAX_FILE_SIZE_BYTES = 2097152;
    public static final int PICWIDTH_BIG = 1080;
    public static final int PICHEIGHT_BIG = 1920;
    public static final int PICWIDTH_MEDIUM = 720;
    public static final int PICHEIGHT_MEDIUM = 1280;
    public static final int PICWIDTH_THUMB = 240;
    public static final int PICHEIGHT_THUMB = 320;

    /**
     * Lower-cases the argument before the lookup, so "PDF" and "pdf" both give TYPE_PDF and return
     * true; a null argument throws NullPointerException. "tdr" counts as supported even though it
     * gets the unknown icon.
     */
    public static boolean isSupportedFileType(String fileExtension) {

        fileExtension = fileExtension.toLowerCase();
        return getFileTypeForExtension(fileExtension) != TYPE_UNKNOWN;

    }

    private Bitmap contentBitmap;

    /**
     * Order matters: fileExtension must be lower-cased and assigned before setTypeForExtension
     * runs, because the type switch matches only lower-case strings; a null _fileExtension throws
     * here.
     */
    public EntityBlob(UUID _oid, UUID _entityGuid, String _entityType, String _fileName, String _fileExtension, long _creationDate, long _size) {
        super(UUID.class);
        setId(_oid);
        entityGuid = _entityGuid;
        entityType=_entityType;
        fileName = _fileName;
        fileExtension = _fileExtension.toLowerCase();
        creationDate = _creationDate;
        size = _size;
        isChecked = true;
        setTypeForExtension();
        active = true;
    }

    /**
     * Reads each column by name through DatabaseHelper, passes the values to the constructor, then
     * applies the creation type, comment and active flag. Status, content, URI, part counters and
     * the project and task references keep their defaults.
     */
    public static EntityBlob getObjectFromCursor(Cursor cursor) {
        UUID oid = DatabaseHelper.cursorGetUUID(cursor, "Oid");
        UUID entityGuid = DatabaseHelper.cursorGetUUID(cursor, "EntityGuid");
        long creationDate = DatabaseHelper.cursorGetDateMillis(cursor, "CreationDate");
        long size = DatabaseHelper.cursorGetLong(cursor, "FileSize");
        String fileName = DatabaseHelper.cursorGetString(cursor, "FileName");
        String fileExtension  = DatabaseHelper.cursorGetString(cursor, "FileExtension");
        int creationType=DatabaseHelper.cursorGetInt(cursor, "creation_type");
        String entityType=DatabaseHelper.cursorGetString(cursor,"EntityType");

        EntityBlob entityBlob = new EntityBlob(oid, entityGuid,entityType, fileName, fileExtension, creationDate, size);
        entityBlob.setCreationType(creationType);
        entityBlob.setEntityComment(DatabaseHelper.cursorGetString(cursor, "Comment"));
        entityBlob.setActive(DatabaseHelper.cursorGetBoolean(cursor, "active"));

        return entityBlob;
    }

    /**
     * Exact, case-sensitive match, so callers lower-case first; "JPG" unlowered would fall to
     * default and give TYPE_UNKNOWN.
     */
    private static int getFileTypeForExtension(String fileExtension) {

        switch (fileExtension) {

            case "jpg":
            case "jpeg":
            case "png":
                return TYPE_IMAGE;

            case "pdf":
                return TYPE_PDF;

            case "txt":
                return TYPE_TEXT;

            case "doc":
            case "docx":
                return TYPE_DOC;

            case "xls":
            case "xlsx":
                return TYPE_EXCEL;

            case "tdr":
                return TYPE_OCTET;
            case "3gp":
                return TYPE_AUDIO;
            case "mp4":
                return TYPE_VIDEO;

            default:
                return TYPE_UNKNOWN;

        }

    }

    public String getProjectRef() {
        return projectRef;
    }

    public void setProjectRef(String projectRef) {
        this.projectRef = projectRef;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    private void setTypeForExtension() {

        fileType = getFileTypeForExtension(fileExtension);

    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public UUID getEntityGuid() {
        return entityGuid;
    }
    public String getEntityType() {
        return entityType;
    }

    public int getFileType() {
        return fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Holds the content as a File; the byte[] overload of setContent stores into a separate field,
     * and neither overload clears the other.
     */
    public void setContent(File content) {
        this.contentFile = content;
    }

    public File getContentFile() {
        return contentFile;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getFileSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Maps fileType to a drawable; TYPE_OCTET and TYPE_UNKNOWN both reach the default icon.
     */
    public int getImageResourceForType() {

        switch (fileType) {

            case TYPE_IMAGE:
                return R.drawable.file_image;
            case TYPE_PDF:
                return R.drawable.file_pdf;
            case TYPE_TEXT:
                return R.drawable.file_txt;
            case TYPE_DOC:
                return R.drawable.file_word;
            case TYPE_EXCEL:
                return R.drawable.file_excel;
            case TYPE_VIDEO:
                return R.drawable.file_video;
            case TYPE_AUDIO:
                return R.drawable.file_audio;

            default:
                return R.drawable.file_unknown;

        }

    }

    public String getMimeType() {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

        if (type == null)
            type = "*/*";

        return type;
    }

    public Uri getLocalURI() {
        return localURI;
    }

    public void setLocalURI(Uri localURI) {
        this.localURI = localURI;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public int getTotalParts() {
        return totalParts;
    }

    public void setTotalParts(int totalParts) {
        this.totalParts = totalParts;
    }

    public int getActPart() {
        return actPart;
    }

    public void setActPart(int actPart) {
        this.actPart = actPart;
    }

    public int getCreationType() {
        return creationType;
    }

    public void setCreationType(int creationType) {
        this.creationType = creationType;
    }




    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getEntityComment() {
        return entityComment;
    }

    public void setEntityComment(String entityComment) {
        this.entityComment = entityComment;
    }

    @Override
    public String getName() {
        // Joins the name and extension with a dot, e.g. fileName "report" and extension "pdf" give
        // "report.pdf".
        return getFileName()+"."+getFileExtension();
    }

    @Override
    public String getDescription() {
        // Returns whatever setEntityComment last stored, which is null by default.
        return getEntityComment();
    }

    public Bitmap getContentBitmap() {
        return contentBitmap;
    }

    public void setContentBitmap(Bitmap contentBitmap) {
        this.contentBitmap = contentBitmap;
    }
}
