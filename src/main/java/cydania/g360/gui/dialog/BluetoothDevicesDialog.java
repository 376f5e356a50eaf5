/*
 * Lists the devices already bonded to the default adapter and, when ble is set, adds the devices
 * announced by a discovery that the dialog starts itself. addDevice keeps the devices list and the
 * adapter rows in the same order, so a tapped row's position is also the index of its device. pick
 * tells the picked-listener first. Unless connecting is disabled or no service is set, it then
 * installs a StateHandler on the service before connect, so the state listener receives the
 * connection messages, and closes the dialog. onDestroyView stops the discovery and removes the
 * receiver that onCreateView registered.
 */
package cydania.g360.gui.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import cydania.g360.R;
import cydania.g360.bluetooth.BluetoothService;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.interfaces.BluetoothDeviceStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices and those found by a discovery. A picked device goes to the
 * picked-listener and, unless connecting is disabled, is connected through the service, whose
 * messages then reach the device state listener.
 */
public class BluetoothDevicesDialog extends MomentDialogFragment {

	public interface OnBluetoothDevicePickedListener {
		void onBluetoothDevicePicked(BluetoothDevice device);
	}

	private BluetoothService service;
	private boolean disableConnect;
	private boolean ble;
	private BluetoothDeviceStateListener stateListener;
	private OnBluetoothDevicePickedListener pickedListener;
	/**
	 * Row i of the list shows element i of this list; pick relies on that when it looks up a
	 * device by row position.
	 */
	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> adapter;

	/**
	 * Runs for each ACTION_FOUND broadcast during discovery; the contains check keeps a device
	 * that is announced again, or that is already listed as bonded, from getting a second row.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null && !devices.contains(device))
				addDevice(device);
		}
	};

	/**
	 * The service is kept only in this field, so a fragment recreated by the system has none, and
	 * pick then only reports the device and closes.
	 */
	public static BluetoothDevicesDialog newInstance(BluetoothService service) {
		BluetoothDevicesDialog dialog = new BluetoothDevicesDialog();
		dialog.service = service;
		return dialog;
	}

	public void setDisableConnect(boolean disableConnect) {
		this.disableConnect = disableConnect;
	}

	/**
	 * Also searches for devices that are not paired.
	 */
	public void setBle(boolean ble) {
		this.ble = ble;
	}

	public void setBlueToothDeviceStateListener(BluetoothDeviceStateListener stateListener) {
		this.stateListener = stateListener;
	}

	public void setBluetoothDevicePickedListener(OnBluetoothDevicePickedListener pickedListener) {
		this.pickedListener = pickedListener;
	}

	/**
	 * Needs the adapter that onCreateView creates. Each row is the device name, or an empty first
	 * line when the device reports no name, followed by its address on a second line.
	 */
	private void addDevice(BluetoothDevice device) {
		devices.add(device);
		String name = device.getName();
		adapter.add((name != null ? name : "") + "\n" + device.getAddress());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(),
				getCustomString(R.string.BLUETOOTH_SELECTION_INFO), R.drawable.bluetooth);
		ListView list = new ListView(getActivity());
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		// On hardware without Bluetooth there is no default adapter, so the list stays empty and
		// no discovery is started.
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt != null) {
			for (BluetoothDevice device : bt.getBondedDevices())
				addDevice(device);
			// The receiver is registered before startDiscovery, so no found-device broadcast
			// arrives while nothing is listening.
			if (ble) {
				getActivity().registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
				bt.startDiscovery();
			}
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pick(devices.get(position));
			}
		});
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back),
				R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The last argument is true when the fragment is embedded rather than shown as a dialog.
		return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, list, !getShowsDialog());
	}

	/**
	 * The order matters: the listener is told before connecting, and the handler is set on the
	 * service before connect, so the messages from this connection reach the state listener.
	 */
	private void pick(BluetoothDevice device) {
		if (pickedListener != null)
			pickedListener.onBluetoothDevicePicked(device);
		if (!disableConnect && service != null) {
			if (stateListener != null)
				service.setmHandler(new StateHandler(stateListener));
			service.connect(device);
		}
		dismiss();
	}

	@Override
	public void onDestroyView() {
		// Only the ble path registered the receiver and started discovery, so only that path
		// undoes them. When there was no adapter, the receiver was never registered, and
		// unregisterReceiver then throws the exception that the catch absorbs.
		if (ble) {
			BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
			if (bt != null)
				bt.cancelDiscovery();
			try {
				getActivity().unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// not registered
			}
		}
		super.onDestroyView();
	}

	/**
	 * Hands the service's messages to the device state listener.
	 */
	private static class StateHandler extends Handler {

		private final BluetoothDeviceStateListener listener;

		StateHandler(BluetoothDeviceStateListener listener) {
			// Binding to the main looper makes every listener callback run on the UI thread,
			// whatever thread the service posts its messages from.
			super(Looper.getMainLooper());
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			// Each case casts msg.obj to the type its callback takes: a String for a received
			// line, the device for every other case. Connected and accepted both become
			// onDeviceConnected, and message kinds not listed are ignored.
			switch (msg.what) {
				case BluetoothService.MESSAGE_LINE:
					listener.onDataReceived((String) msg.obj);
					break;
				case BluetoothService.MESSAGE_CONNECTED:
				case BluetoothService.MESSAGE_ACCEPTED:
					listener.onDeviceConnected((BluetoothDevice) msg.obj);
					break;
				case BluetoothService.MESSAGE_CONNECTION_FAILED:
					listener.onDeviceConnectionFailed((BluetoothDevice) msg.obj);
					break;
				case BluetoothService.MESSAGE_DISCONNECTED:
					listener.onDeviceDisconnected((BluetoothDevice) msg.obj);
					break;
				case BluetoothService.MESSAGE_PAIRED:
					listener.onDevicePaired((BluetoothDevice) msg.obj);
					break;
			}
		}
	}
}
