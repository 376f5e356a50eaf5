package dravaria.android.aMobis.dualClient;

public class FileDependency {

    private String _path;
    private FileDependencyType _fileType;

    public FileDependency() {

        this._fileType = FileDependencyType.None;
    }

    public FileDependencyType get_fileType() {
        return _fileType;
    }

    public void set_fileType(FileDependencyType _fileType) {
        this._fileType = _fileType;
    }
    public String get_path() {
        return _path;
    }
    public void set_path(String _path) {
        this._path = _path;
    }

    public static enum FileDependencyType {
        None,
        SqlCipherICU
    }
}
