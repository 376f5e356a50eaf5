package dravaria.android.aMobis.data;

/**
 * Free and total size in MB of one kind of memory.
 */
public class MemoryInformation {

	public enum MemoryType {
		MainMemory, InternalStorage, ExternalStorage
	}

	private MemoryType _memoryType;
	private long _freeMemory;
	private long _totalMemory;

	public MemoryInformation(MemoryType memoryType) {
		_memoryType = memoryType;
	}

	public MemoryType get_memoryType() {
		return _memoryType;
	}

	public long get_freeMemory() {
		return _freeMemory;
	}

	public void set_freeMemory(long freeMemory) {
		_freeMemory = freeMemory;
	}

	public long get_totalMemory() {
		return _totalMemory;
	}

	public void set_totalMemory(long totalMemory) {
		_totalMemory = totalMemory;
	}

	/** The used part in percent, 0 when the total is unknown. */
	public int get_memoryLoad() {
		if (_totalMemory <= 0)
			return 0;
		return (int) ((_totalMemory - _freeMemory) * 100 / _totalMemory);
	}
}
