/*
 * Builds and shows file dialogs for an ActMoment screen. A holder object collects the file list
 * and option flags, and showFileDialog picks one of three nested dialog fragments by mode, copying
 * those settings in together with an optional action listener. FileListDialog lists the files and
 * can filter them by typed text. It lets the user mark, open or download files, or act on them
 * through a quick-action menu, and it receives download progress through its own Handler, which
 * updates each file's status and can chain downloads one after another. FileDeleteDialog deletes
 * the checked files through the listener, and FileEditDialog renames one file and hands it back
 * for saving. The setters must be called before showFileDialog, because their values are read only
 * at that moment.
 */
package cydania.g360.gui.dialog;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.EntityBlobContent;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.ActCydania;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.listAdapters.FileListAdapter;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.FileHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the settings shared by the dialogs. The files list is handed to the dialogs by reference,
 * so addFile and deleteFile on this holder change the same list object a shown dialog is working
 * on.
 */
public class FileDialogHandler {

    /**
     * Modes accepted by showFileDialog. Any other value falls through every branch and shows
     * nothing.
     */
    public static final int
        MODE_FILELIST = 1,
        MODE_EDITFILE = 2,
        MODE_DELETEFILE = 3;

    private List<EntityBlob> files;
    /**
     * The file that MODE_EDITFILE passes to FileEditDialog. It has to be set with setActFile
     * before that mode is shown.
     */
    private EntityBlob actFile;
    /**
     * When true, the list dialog shows Save and Back buttons, and a tap toggles a file's check
     * mark instead of opening it (unless auto-load is set).
     */
    private boolean isFileLoader;
    private boolean showFileEditMenu; // Context menu when clicking a file
    /**
     * When true, the Edit entry is left out of the list dialog's quick-action menu.
     */
    private boolean disableEditFile;

    // Dialog settings
    private String dialogTitle;
    private int dialogImage;

    public List<EntityBlob> getFiles() {
        return files;
    }

    public void setFiles(List<EntityBlob> files) {
        this.files = files;
    }

    public EntityBlob getActFile() {
        return actFile;
    }

    public void setActFile(EntityBlob actFile) {
        this.actFile = actFile;
    }

    public void removeActFile(){
        this.actFile = null;
    }

    public boolean isFileLoader() {
        return isFileLoader;
    }

    /**
     * Shows a save icon and returns the click to the caller
     */
    public void setIsFileLoader() {
        // Nothing sets this back to false except setShowFileMenuOnClick.
        this.isFileLoader = true;
    }
    /**
     * Shows a contextmenu when clicking a file (delete, edit, paint
     * logic need to be implemented in {@link IOnFileActionListener})
     */
    public void setShowFileMenuOnClick() {
        this.showFileEditMenu = true;
        // Clearing the loader flag is required. The list dialog tests isFileLoader before the menu
        // flag, so with both set the click menu would never be reached.
        isFileLoader = false;
    }

    public void setDialogTitle(String title) {
        this.dialogTitle = title;
    }
    public void setDialogImage(int resId) {
        this.dialogImage = resId;
    }
    public void setDisableEditFile(){
        disableEditFile = true;
    }

    public void showFileDialog(ActMoment activity, int mode){
        showFileDialog(activity, mode, false);
    }
    public void showFileDialog(ActMoment activity, int mode, boolean isDMS){
        showFileDialog(activity, mode, isDMS, null);
    }

    /**
     * Creates a new fragment on each call and copies the current settings into it, so setter calls
     * made afterwards do not change a dialog that is already showing. Each mode uses its own
     * fragment tag. The listener may be null. In MODE_FILELIST this leads to the fallback paths in
     * FileListDialog, where files are opened through the activity; with the click menu enabled it
     * ends in the error toast instead.
     */
    public void showFileDialog(ActMoment activity, int mode, boolean isDMS, IOnFileActionListener fileOnClickListener) {
        if (mode == MODE_FILELIST) {
            FileListDialog fileListDialog = FileListDialog.newInstance(activity, files, fileOnClickListener);
            fileListDialog.setDialogTitle(dialogTitle);
            fileListDialog.setDialogImage(dialogImage);
            // Search is always enabled for list dialogs opened through this holder.
            fileListDialog.setSearchEnabled(true);
            fileListDialog.setShowFileMenuOnClick(showFileEditMenu);
            fileListDialog.setIsFileLoader(isFileLoader);
            fileListDialog.setDisableEditFile(disableEditFile);
            // DMS mode can only be switched on. It sends item taps through handleFileClick.
            if (isDMS) fileListDialog.setDMSMode();
            activity.showDialogFragment(fileListDialog, "filelist_fragment");

        } else if (mode == MODE_EDITFILE) {
            // The edit dialog receives the same object, not a copy, so saving a new name changes
            // actFile directly.
            FileEditDialog fileEditDialog = FileEditDialog.newInstance(getActFile(), fileOnClickListener);
            activity.showDialogFragment(fileEditDialog, "fileedit_fragment");

        } else if (mode == MODE_DELETEFILE) {
            // The delete dialog shares the files list and uses each file's checked flag to decide
            // what to delete.
            FileDeleteDialog fileDeleteDialog = FileDeleteDialog.newInstance(files, dialogTitle, fileOnClickListener);
            fileDeleteDialog.setDialogImage(dialogImage);
            activity.showDialogFragment(fileDeleteDialog, "filedelete_fragment");
        }
    }

    /**
     * The list is created on the first add, so getFiles returns null until a file has been added
     * or setFiles has been called.
     */
    public void addFile(EntityBlob file){
        if (files == null){
            files = new ArrayList<>();
        }
        files.add(file);
    }
    /**
     * Removes by equals first. If that finds nothing, it removes the first entry with the same id,
     * so a different object standing for the same file is still removed. The break right after the
     * removal stops the for-each from continuing over a list it has just changed. A null or empty
     * list is left alone.
     */
    public void deleteFile(EntityBlob file){
        if (!CollectionHelper.isEmpty(files)){
            if (!files.remove(file)) {
                for (EntityBlob f : files){
                    if (f.getId().equals(file.getId())) {
                        files.remove(f);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Lets SearchTextWatcher report typed text to FileListDialog without depending on the dialog
     * class.
     */
    private interface ISearchTextListener {
        void onSearchTextChanged(String text);
    }

    /**
     * Reports only after each edit has finished; the other two TextWatcher callbacks stay empty.
     */
    private static class SearchTextWatcher implements TextWatcher {

        private ISearchTextListener listener;

        SearchTextWatcher(ISearchTextListener listener) {
            this.listener = listener;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Passes the whole current text rather than the changed range, so the filter always
            // sees the full query.
            if (listener != null) listener.onSearchTextChanged(s.toString());
        }
    }

    /**
     * Notified when all files have been loaded
     */
    public interface IFileDownloadListener{
        /**
         * FileListDialog calls this only when a DMS auto-load chain ends, after the last file in
         * the chain has finished downloading.
         */
        void onFilesLoaded();
    }

    /**
     * FileListDialog checks at runtime whether this listener is also an IOnFileActionListener.
     * That check decides between showing the quick-action menu and a plain selection callback.
     */
    public interface IOnFileSelectedListener {
        void onFileSelected(EntityBlob file);
    }
    public interface IOnFileCancelListener {
        void cancelFile();
    }
    /**
     * The list dialog's menu calls editFile, deleteFile and paintOnFile. The delete dialog calls
     * deleteFile once for each checked file. The edit dialog calls saveFile with close false, and
     * the loader's Save button calls it with close true.
     */
    public interface IOnFileActionListener extends IOnFileSelectedListener {
        void editFile(EntityBlob file);
        void deleteFile(EntityBlob file);
        void paintOnFile(EntityBlob file);
        void saveFile(EntityBlob file, boolean close);
    }

    /**
     * When set on a list dialog, it replaces the default buttons with New, Import and Back. New
     * dismisses the dialog; Import leaves it open.
     */
    public interface IOnAddFileListener {
        void addNewFile();
        void importFile();
    }

    /**
     * Lists the shared files with multi-select and hands the checked ones to the listener when the
     * left button is tapped.
     */
    public static class FileDeleteDialog extends MomentDialogFragment{

        private List<EntityBlob> files;
        private IOnFileActionListener listener;
        private int dialogImage;
        private String dialogTitle;

        /**
         * Stores the list reference, the title and the listener on the new fragment. The title may
         * be null.
         */
        public static FileDeleteDialog newInstance(List<EntityBlob> files, String dialogTitle, IOnFileActionListener listener) {
            FileDeleteDialog dialog = new FileDeleteDialog();
            dialog.files = files;
            dialog.dialogTitle = dialogTitle;
            dialog.listener = listener;
            return dialog;
        }

        void setDialogImage(int dialogImage) {
            this.dialogImage = dialogImage;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A dialog image of 0, the unset default, falls back to the attachment icon.
            LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    dialogTitle,
                    dialogImage == 0 ? R.drawable.ic_attachment_white_48dp : dialogImage);
            ListView fileList = new ListView(getActivity());
            FileListAdapter adapter = new FileListAdapter(getActivity(), files);
            adapter.setShowImagePreview(true);
            // Multi-select makes the adapter show each file's checked state, and the delete button
            // below reads that state.
            adapter.setMultiSelect(true);
            fileList.setAdapter(adapter);

            // The left button carries the clear label and the save icon, and it acts as the delete
            // button.
            LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Clear), R.drawable.ic_content_save_blue_48dp,
                    getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            // Delete button
            dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Calls deleteFile for each checked file in list order. With no listener
                        // nothing is deleted, but the dialog still closes.
                        for(EntityBlob file : files) {
                            if(file.isChecked()) {
                                listener.deleteFile(file);
                            }
                        }
                    }
                    dismiss();
                }
            });

            dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // The last argument is true when the fragment is embedded instead of being shown as a
            // dialog window.
            return ViewHelpers.generateDialogLayout(getActivity(),
                    dialogHeader,
                    dialogButtons,
                    fileList,
                            !this.getShowsDialog());
        }
    }
    /**
     * Lists files and drives their downloads. The status values used here mean: 0, the file still
     * has to be loaded; 1, a download is running; 2, the content is available. handleFileClick
     * sets 4 while its request is pending. Only one download runs at a time, guarded by
     * downloadRunning, and actFile is the file that the handler's messages are applied to.
     */
    public static class FileListDialog extends MomentDialogFragment implements ISearchTextListener{

        /**
         * The context given to newInstance. It is used for reading files and for building the
         * quick-action menu, separately from getActivity().
         */
        private Context context;
        private List<EntityBlob> files;
        private IOnFileSelectedListener listener;
        private ListView fileList;
        private FileListAdapter adapter;
        private boolean searchEnabled;

        // Dialog settings
        private int dialogImage;
        private String dialogTitle;
        private boolean showFileMenuOnClick;
        private boolean isFileLoader;
        private boolean showImagePreview;
        private boolean isDMSMode;
        private boolean allowPaintOnPicture;
        private boolean disableEditFile;

        private IOnAddFileListener addFileListener;
        private EntityBlob actFile; // needed for loading files automatically
        private boolean downloadRunning; // is a file download currently running?
        private boolean autoLoad; // automatically load all files. Will stop if something fails
        /**
         * Auto-loading on view creation and chaining downloads in the handler both also need DMS
         * mode. Outside DMS mode, this flag only stops the loader from toggling check marks.
         */
        public void setAutoLoad() {
            this.autoLoad = true;
        }
        private int actLoadingIndex; // index of the file that should be loaded. Only needed for automatically loading files
        private boolean hasFilesToLoad; // will check if files need to be loaded and show an additional Button on the bottom-left
        private IFileDownloadListener downloadListener;
        public void setAddFileListener(IOnAddFileListener addFileListener) {
            this.addFileListener = addFileListener;
        }
        public void setDownloadListener(IFileDownloadListener downloadListener) {
            this.downloadListener = downloadListener;
        }

        /**
         * Takes the list by reference. The adapter, the tap handling and the download chain all
         * work on this same list.
         */
        public static FileListDialog newInstance(Context context, List<EntityBlob> files, IOnFileSelectedListener listener) {
            FileListDialog dialog = new FileListDialog();
            dialog.context = context;
            dialog.files = files;
            dialog.listener = listener;
            return dialog;
        }

        void setShowFileMenuOnClick(boolean showFileMenuOnClick) {
            this.showFileMenuOnClick = showFileMenuOnClick;
        }

        void setIsFileLoader(boolean isFileLoader) {
            this.isFileLoader = isFileLoader;
        }

        /**
         * Builds the view in three steps. First it refreshes each file's status and attaches the
         * download handler. Then it builds the search box and the list, with a tap behaviour
         * chosen by mode. Finally it picks one of four button rows. Flags must be set before this
         * runs, because they are read only here.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    dialogTitle,
                    dialogImage == 0 ? R.drawable.ic_attachment_white_48dp : dialogImage);

            // check if files need to be loaded and activate button if so
            for (EntityBlob file : files) {
                // Files that are not already downloading get their status refreshed from
                // FileDataHandler before the checks below read it.
                if (file.getStatus() != 1) FileDataHandler.checkFileStatus(file, getActivity());
                // a download is running for this file: receive its progress messages here
                if (file.getStatus() == 1) {
                    // actFile is set so that handler messages for the running download apply to
                    // it. If several files are at status 1, the last one in the list wins.
                    actFile = file;
                    ((MomentApp) getActivity().getApplication()).getWebService()
                            .setCurrentFileMessageHandler(localHandler);
                }
                // Any file left at status 0 enables the Load all row, unless the loader row or the
                // add-file row takes priority.
                if (file.getStatus() == 0) hasFilesToLoad = true;
                // check if LocalURI is not null and activate image if so
                if (file.getLocalURI() != null && file.getFileType() == 1 && showImagePreview) {
                    // Reads the local file into the blob only for file type 1 with previews
                    // enabled. If reading returns content, the file is marked status 2 and treated
                    // as loaded.
                    file.setContent(FileHelper.readFileByUri(context, file.getLocalURI()));
                    if (file.getContent() != null) file.setStatus(2);
                }
            }

            LinearLayout dialogMain = new LinearLayout(getActivity());
            dialogMain.setOrientation(LinearLayout.VERTICAL);

            if (searchEnabled){
                // search functionality
                View searchBox = inflater.inflate(R.layout.edittextbox, container, false);
                // Hides the box's extra button so only the text field is left.
                searchBox.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);
                dialogMain.addView(searchBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                EditText searchText = searchBox.findViewById(R.id.editTextSearch);
                // The watcher reports to onSearchTextChanged, which filters the adapter.
                searchText.addTextChangedListener(new SearchTextWatcher(this));
            }

            fileList = new ListView(getActivity());
            fileList.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            dialogMain.addView(fileList, new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)));
            adapter = new FileListAdapter(getActivity(), files);
            adapter.setSearchInDesc(false);
            adapter.setShowImagePreview(showImagePreview);

            // Normal mode: a tap opens the file or acts on it. The tapped file is taken with
            // files.get(position).
            if (!isFileLoader){
                fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View actView, int position, long l) {
                        try {
                            // DMS mode downloads the file on tap, or opens it if it is already
                            // loaded, through handleFileClick.
                            if (isDMSMode) {
                                EntityBlob file = files.get(position);
                                handleFileClick(actView, file);
                            }
                            else if (showFileMenuOnClick) {
                                actFile = files.get(position);
                                if (listener != null) {
                                    showFileEditMenu(actView);
                                } else {
                                    throw new IllegalArgumentException("No IOnFileActionListener provided!");
                                }
                            } else {
                                actFile = files.get(position);
                                // For creation type 0, the file is written out through
                                // FileDataHandler.saveFile. If that returns a URI, the dialog
                                // closes and the activity shows the file.
                                if(actFile.getCreationType() == 0) {
                                    Uri uri = FileDataHandler.saveFile(getActivity(), actFile);
                                    if (uri != null) {
                                        files.get(position).setLocalURI(uri);
                                        dismiss();
                                        ((ActMoment) getActivity()).showFile(actFile);
                                    }
                                } else {
                                    // For other creation types, the listener gets the file if
                                    // there is one. Otherwise the content is looked up by the
                                    // file's id under eb_oid, written to a temp file named after
                                    // the id and extension (a pdf becomes <id>.pdf), and opened.
                                    if (listener != null) {
                                        listener.onFileSelected(actFile);
                                    } else {
                                        EntityBlobContent blobContent = DaoFactory.getInstance().createEntityBlobContentDao().getByGuid("eb_oid", actFile.getId());
                                        // When no content is stored, nothing happens and the
                                        // dialog stays open.
                                        if(blobContent != null && blobContent.getContent() != null && blobContent.getContent().length > 0) {
                                            Uri uri = FileHelper.saveTempFile(getActivity(), blobContent.getContent(), actFile.getId().toString() + "." + actFile.getFileExtension());
                                            files.get(position).setLocalURI(uri);
                                            dismiss();
                                            ((ActMoment) getActivity()).showFile(actFile);
                                        }

                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in these paths is logged and reported with the generic
                            // error toast instead of crashing the list.
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getCustomString(R.string.FILE_WORK_NOK), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else if (!autoLoad) {
                // Loader mode without auto-load turns on multi-select, and a tap flips the tapped
                // file's checked flag.
                adapter.setMultiSelect(true);
                fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1,
                                            int position, long arg3) {

                        // The item comes from the adapter at the tapped position, and
                        // notifyDataSetChanged redraws its check mark.
                        FileListAdapter adapter = (FileListAdapter) parent.getAdapter();
                        EntityBlob file = adapter.getItem(position);
                        file.setChecked(!file.isChecked());

                        adapter.notifyDataSetChanged();
                    }
                });
            }

            fileList.setAdapter(adapter);

            LinearLayout dialogButtons;
            // Button rows are chosen in this order of priority: loader, add-file listener, files
            // to load, then a single Back button.
            if (isFileLoader) {
                dialogButtons = ViewHelpers.createDialogButtons(getActivity(),
                        getCustomString(R.string.Menu_Save),
                        R.drawable.ic_content_save_blue_48dp,
                        getCustomString(R.string.Menu_Back),
                        R.drawable.ic_arrow_left_bold_circle_blue_48dp);

                // Save button
                dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the first checked file is saved, with close true. The instanceof
                        // check rules out a plain IOnFileSelectedListener. The dialog closes in
                        // every case.
                        if (listener != null && listener instanceof IOnFileActionListener) {
                            for(EntityBlob file : files) {
                                if(file.isChecked()) {
                                    ((IOnFileActionListener)listener).saveFile(file, true);
                                    break;
                                }
                            }
                        }
                        dismiss();
                    }
                });

                dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else if (addFileListener != null) {
                dialogButtons = ViewHelpers.createDialogThreeButtons(getActivity(),
                        getCustomString(R.string.MENU_NEW), R.drawable.ic_plus_circle_blue_48dp,
                        getCustomString(R.string.Menu_Import), R.drawable.ic_import_circle_blue_48dp,
                        getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);

                dialogButtons.findViewById(R.id.DialogLeftButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // New dismisses the dialog after its callback, while Import below keeps
                        // the dialog open.
                        addFileListener.addNewFile();
                        dismiss();
                    }
                });

                dialogButtons.findViewById(R.id.DialogCenterButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addFileListener.importFile();
                    }
                });

                dialogButtons.findViewById(R.id.DialogRightButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

            } else if (hasFilesToLoad) {
                dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.DOCS_LOAD_ALL),
                        R.drawable.ic_play_circle_blue_48dp, getCustomString(R.string.Menu_Back),
                        R.drawable.ic_arrow_left_bold_circle_blue_48dp);
                // Load all starts the chain at index 0. getNextFileToLoad moves actLoadingIndex to
                // the first file with status 0, and handleFileClick requests that file. The
                // handler chains further files only in DMS mode; otherwise each tap loads one
                // file. If no file is left, the complete toast is shown and an ActCydania host
                // refreshes its drawer.
                dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        autoLoad = true;
                        actLoadingIndex = 0;

                        if (actLoadingIndex < adapter.getCount() && getNextFileToLoad(actLoadingIndex )) {
                            // For a status 0 file, handleFileClick does not use the view argument,
                            // so the child looked up here only matters for loaded files.
                            handleFileClick(fileList.getChildAt(actLoadingIndex), adapter.getItem(actLoadingIndex));
                        } else {
                            Toast.makeText(getActivity(), getCustomString(R.string.FILE_DOWNLOAD_COMPLETE), Toast.LENGTH_SHORT).show();
                            if (getActivity() instanceof ActCydania) {
                                ((ActCydania) getActivity()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActCydania) getActivity()).updateDrawerLayout();
                                    }
                                });
                            }
                        }
                    }
                });

                dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else {
                dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back),
                        R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
                dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }

            return ViewHelpers.generateDialogLayout(getActivity(),
                    dialogHeader,
                    dialogButtons,
                    dialogMain,
                    !this.getShowsDialog());
        }

        /**
         * True if any file from startIndex on still has status 0; actLoadingIndex is moved to the
         * first such file. Example: with statuses [2, 0, 2], startIndex 0 gives true and index 1,
         * and startIndex 2 gives false.
         */
        private boolean getNextFileToLoad(int startIndex) {
            for (int i = startIndex; i < files.size(); i++) {
                if (files.get(i).getStatus() == 0) {
                    actLoadingIndex = i;
                    return true;
                }
            }

            return false;
        }

        /**
         * Chooses by status. A status 0 file starts a download, but only if none is running. For a
         * status 2 file, an IOnFileActionListener gets the action menu, a plain listener gets
         * onFileSelected, and with no listener the activity shows the file. Every other case is
         * ignored, including status 1 and 4 and a status 0 file while another download runs, so
         * repeated taps during a download do nothing.
         */
        void handleFileClick(View actView, EntityBlob file) {
            if (!downloadRunning && file.getStatus() == 0) {
                actFile = file;
                // Only the handler clears this flag, on finish, failure or cancel.
                downloadRunning = true;
                MomentApp app = ((MomentApp) getActivity().getApplication());
                // The request passes localHandler, so progress messages for this file come back to
                // this fragment.
                app.doMomentServiceFileRequest(localHandler, actFile.getId(), actFile.getFileSize(), actFile.getFileExtension());
                // Status 4 keeps further taps from starting this file again until the handler's
                // start message sets it to 1.
                actFile.setStatus(4);
                adapter.notifyDataSetChanged();
            } else if (file.getStatus() == 2) {
                if (listener != null) {
                    actFile = file;
                    if (listener instanceof IOnFileActionListener) {
                        showFileEditMenu(actView);
                    } else {
                        listener.onFileSelected(file);
                    }
                } else {
                    ((ActMoment)getActivity()).showFile(file);
                }
            }
        }

        /**
         * Runs after onCreateView, so adapter and fileList are already set. Auto-loading starts
         * only when both autoLoad and DMS mode were set before the dialog was shown.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            if (autoLoad && isDMSMode) {
                actLoadingIndex = 0;
                if (adapter.getCount() > 0 && getNextFileToLoad(actLoadingIndex)) {
                    handleFileClick(fileList.getChildAt(actLoadingIndex), adapter.getItem(actLoadingIndex));
                }
            }
        }

        /**
         * Built with the no-argument Handler constructor, so it is bound to the looper of the
         * thread that constructs the fragment. Every message updates actFile and assumes it is the
         * file being downloaded. The try/catch keeps a failed update from escaping handleMessage.
         */
        private Handler localHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == 26) {
                        // download started: arg1 = size, arg2 = number of parts
                        actFile.setStatus(1);
                        actFile.setActPart(0);
                        // A size reported by the server replaces only a stored size of 0, and an
                        // arg1 of 0 changes nothing. For example, stored 0 with arg1 512 becomes
                        // 512, while stored 300 stays 300.
                        if (actFile.getFileSize() == 0 && msg.arg1 != 0) actFile.setSize(msg.arg1);
                        actFile.setTotalParts(msg.arg2);
                        ((FileListAdapter) fileList.getAdapter()).notifyDataSetChanged();
                        // The log labels the value as kb but prints arg1 unchanged.
                        Log.i("FILE", "FILE SIZE: " + msg.arg1 + "kb");

                    } else if (msg.what == 27) {
                        // part received
                        actFile.setActPart(msg.arg1);
                        ((FileListAdapter) fileList.getAdapter()).notifyDataSetChanged();
                        Log.i("FILE", "FILE PARTS: " + msg.arg1 + "/" + msg.arg2);

                    } else if (msg.what == 25) {
                        // download finished
                        actFile.setStatus(2);
                        // msg.obj carries the local Uri of the finished file.
                        Uri uri = (Uri) msg.obj;
                        actFile.setLocalURI(uri);
                        // Content is read into memory only for file type 1 with previews on, the
                        // same check used in onCreateView.
                        if (actFile.getFileType() == 1 && showImagePreview) {
                            actFile.setContent(FileHelper.readFileByUri(context, uri));
                        }

                        ((FileListAdapter) fileList.getAdapter()).notifyDataSetChanged();
                        // Cleared before chaining so that handleFileClick accepts the next file.
                        downloadRunning = false;
                        if (autoLoad && isDMSMode) {
                            // Moves past the finished file and searches onward. For example, with
                            // statuses [2, 2, 0] after index 0 finished, the search starts at 1,
                            // skips it, and returns true with index 2.
                            actLoadingIndex++;
                            if (actLoadingIndex < adapter.getCount() && getNextFileToLoad(actLoadingIndex)) {
                                handleFileClick(fileList.getChildAt(actLoadingIndex), adapter.getItem(actLoadingIndex));
                            } else {
                                // End of the chain: notifies the download listener, shows the
                                // toast and refreshes the drawer of an ActCydania host.
                                if (downloadListener != null) downloadListener.onFilesLoaded();
                                Toast.makeText(getActivity(), getCustomString(R.string.FILE_DOWNLOAD_COMPLETE), Toast.LENGTH_SHORT).show();

                                if (getActivity() instanceof ActCydania) {
                                    ((ActCydania) getActivity()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ActCydania) getActivity()).updateDrawerLayout();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Single downloads, and Load all outside DMS mode, end here without
                            // calling the download listener.
                            Toast.makeText(getActivity(), getCustomString(R.string.FILE_DOWNLOAD_COMPLETE), Toast.LENGTH_SHORT).show();
                            if (getActivity() instanceof ActCydania) {
                                ((ActCydania) getActivity()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActCydania) getActivity()).updateDrawerLayout();
                                    }
                                });
                            }
                        }
                    } else if (msg.what == 40) {
                        // download failed
                        actFile.setStatus(0);
                        ((FileListAdapter) fileList.getAdapter()).notifyDataSetChanged();
                        // Resetting the file to status 0 lets it be tapped again, and clearing the
                        // flag frees the single-download slot. No next file is requested, so an
                        // auto-load chain ends here.
                        downloadRunning = false;
                        Toast.makeText(getActivity(), getCustomString(R.string.FILE_DOWNLOAD_FAILED), Toast.LENGTH_SHORT).show();
                    } else if (msg.what == 66) {
                        // download canceled
                        actFile.setStatus(0);
                        ((FileListAdapter) fileList.getAdapter()).notifyDataSetChanged();
                        // A cancel is handled like a failure: status back to 0, the slot freed,
                        // and no next file requested.
                        downloadRunning = false;
                        Toast.makeText(getActivity(), getCustomString(R.string.FILE_DOWNLOAD_CANCELED), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }};

        /**
         * Builds a menu for actFile. View and Delete are always present, Edit appears unless it is
         * disabled, and Paint appears when allowed. A chosen entry's id string is mapped to a
         * number and dispatched. Nothing happens on any entry, View included, unless the listener
         * is an IOnFileActionListener.
         */
        void showFileEditMenu(View actView) {
            QuickActionBar quickActionBar = new QuickActionBar(context);
            quickActionBar.setViewMode(3);

            QuickAction view;
            view = new QuickAction(context, "id:show", R.drawable.ic_magnify_blue_48dp,
                    ActMoment.getCustomString(context, R.string.Menu_ActView));
            view.setShowSeperator(false);
            quickActionBar.addQuickAction(view);

            if (!disableEditFile){
                QuickAction edit;
                edit = new QuickAction(context, "id:edit", R.drawable.ic_clipboard_text_blue_48dp,
                        ActMoment.getCustomString(context, R.string.Menu_Edit));
                edit.setShowSeperator(false);
                quickActionBar.addQuickAction(edit);
            }

            if (allowPaintOnPicture) {
                QuickAction paint;
                paint = new QuickAction(context, "id:photo", R.drawable.ic_pencil_blue_48dp,
                        ActMoment.getCustomString(context, R.string.Menu_Edit));
                paint.setShowSeperator(false);
                quickActionBar.addQuickAction(paint);
            }

            QuickAction delete;
            delete = new QuickAction(context, "id:remove", R.drawable.ic_close_circle_blue_48dp,
                    ActMoment.getCustomString(context, R.string.Menu_Clear));
            // Only the last entry, Delete, is created with its separator flag set to true.
            delete.setShowSeperator(true);
            quickActionBar.addQuickAction(delete);

            quickActionBar.show(actView);
            quickActionBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
                @Override
                public void onQuickActionClicked(QuickActionWidget widget, int position) {
                    try {
                        if (listener != null && listener instanceof IOnFileActionListener) {
                            String actionId = widget.getQuickAction(position).getId();
                            // An unknown id leaves action at -1, which matches no case below.
                            int action = -1;
                            switch (actionId) {
                                case "id:show":
                                    action = 0;
                                    break;
                                case "id:edit":
                                    action = 1;
                                    break;
                                case "id:remove":
                                    action = 2;
                                    break;
                                case "id:photo":
                                    action = 3;
                                    break;
                            }
                            switch (action) {
                                case 0:
                                    ((ActMoment) getActivity()).showFile(actFile);
                                    break;
                                case 1:
                                    ((IOnFileActionListener) listener).editFile(actFile);
                                    break;
                                case 2:
                                    ((IOnFileActionListener) listener).deleteFile(actFile);
                                    // Refreshes the adapter so that a file the listener removed
                                    // from the shared list disappears from view.
                                    adapter.notifyDataSetChanged();
                                    break;
                                case 3:
                                    ((IOnFileActionListener) listener).paintOnFile(actFile);
                                    break;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        public void setDialogTitle(String dialogTitle) {
            this.dialogTitle = dialogTitle;
        }
        public void setDialogImage(int dialogImage) {
            this.dialogImage = dialogImage;
        }

        /**
         * Must be called before the view is built. It controls both reading image content and the
         * adapter's preview option.
         */
        public void setShowImagePreview() {
            this.showImagePreview = true;
        }

        public void setDisableEditFile(boolean disableEditFile) {
            this.disableEditFile = disableEditFile;
        }
        public void setDMSMode() {
            this.isDMSMode = true;
        }
        public void setAllowPaintOnPicture() {
            this.allowPaintOnPicture = true;
        }

        @Override
        public void onSearchTextChanged(String text) {
            // Before onCreateView the adapter is still null, and the text is ignored.
            if (adapter != null){
                // Filter.filter runs in the background and publishes its results to the adapter
                // afterwards.
                adapter.getFilter().filter(text);
            }
        }

        public void setSearchEnabled(boolean value){
            searchEnabled = value;
        }
    }

    /**
     * Shows one file's size, date and name, and writes the edited name back on save.
     */
    public static class FileEditDialog extends MomentDialogFragment{

        private EntityBlob file;
        private IOnFileActionListener listener;

        public static FileEditDialog newInstance(EntityBlob file, IOnFileActionListener listener) {
            FileEditDialog dialog = new FileEditDialog();
            dialog.file = file;
            dialog.listener = listener;
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    getCustomString(R.string.FILES_EDIT),
                    R.drawable.ic_pencil_white_48dp);

            LinearLayout dialogMain = (LinearLayout) inflater.inflate(R.layout.file_edit,
                    container, false);
            ((TextView) dialogMain.findViewById(R.id.FileEditSizeText)).setText(String.valueOf(file.getFileSize() / 1024) + " kb");
            ((TextView) dialogMain.findViewById(R.id.FileEditDateText)).setText(DateHelpers.getDateTimeSimpleFromTime(file.getCreationDate(), getActivity()));
            ((EditText) dialogMain.findViewById(R.id.FileEditNameEditText)).setText(file.getFileName());
            ((EditText) dialogMain.findViewById(R.id.FileEditNameEditText)).setSelection(((EditText) dialogMain.findViewById(R.id.FileEditNameEditText)).getText().length());
            // The clear buttons find their fields through getView(), which is available once
            // onCreateView has returned.
            dialogMain.findViewById(R.id.FileEditNameDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText) getView().findViewById(R.id.FileEditNameEditText)).setText("");
                }
            });
            dialogMain.findViewById(R.id.FileEditCommentDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EditText) getView().findViewById(R.id.FileEditCommentEditText)).setText("");
                }
            });

            LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Save), R.drawable.ic_check_circle_blue_48dp,
                    getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
            dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name is refused with a toast, and the dialog stays open. A name
                    // made only of spaces passes, because only emptiness is checked.
                    String text = ((EditText) getView().findViewById(R.id.FileEditNameEditText)).getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        file.setFileName(text);
                        // The new name is set on the shared object first, so even without a
                        // listener it changes, just without a save call.
                        if (listener != null) listener.saveFile(file, false);
                        dismiss();

                    } else {
                        Toast.makeText(getActivity(), getCustomString(R.string.FILES_ENTER_NAME), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(),
                    dialogHeader,
                    dialogButtons,
                    dialogMain,
                    !this.getShowsDialog());

        }
    }
}
