package dravaria.android.aMobis.data;

/**
 * The mobile network cell the device is in: cell id, location area code, country and network code.
 */
public class CellInfo {

	private int _cellId;
	private int _lac;
	private int _mcc;
	private int _mnc;

	public int get_cellId() {
		return _cellId;
	}

	public void set_cellId(int cellId) {
		_cellId = cellId;
	}

	public int get_lac() {
		return _lac;
	}

	public void set_lac(int lac) {
		_lac = lac;
	}

	public int get_mcc() {
		return _mcc;
	}

	public void set_mcc(int mcc) {
		_mcc = mcc;
	}

	public int get_mnc() {
		return _mnc;
	}

	public void set_mnc(int mnc) {
		_mnc = mnc;
	}
}
