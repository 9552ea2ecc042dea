package com.dalrovex.core.events.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.utils.TimingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Scans for Bluetooth LE beacons and provides BLUETOOTH events with the rssi of each beacon.
 * The low energy scan is stopped every restartScanInterval milliseconds and started again
 * after scannerCooldownTime milliseconds.
 */
public class BeaconScanner extends EventProvider {
	private static final Logger logger = LoggerFactory.getLogger(BeaconScanner.class);
	
	/**
	 * The queue from the onBluetoothLEScan callback where we put our events to be processed.
	 */
	private ArrayBlockingQueue<ScanResult> queue;
	
	/**
	 * The bluetooth adapter we use to start the sensor.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	
	
	/**
	 * The variable that controls how long we will scan until we restart the beaconScanner.
	 */
	public static int restartScanInterval = 10000;
	
	/**
	 * The time to wait between turning of the beaconScanner and then on again.
	 */
	public static int scannerCooldownTime = 750;
	
	/**
	 * Variable keeping track of the current task of the restart cycle, the one stop cancels.
	 */
	private TimerTask currentTask;
	
	/**
	 * Keeping track of whether the low energy scan of the adapter is currently started.
	 */
	private boolean adapterStarted = false;
	
	/**
	 * The runnable that handles the data that appears in our queue.
	 */
	private BeaconConsumer consumer;

	
	/**
	 * Called on creation and ensures that the device has the bluetooth capability.
	 * @throws Exception
	 */
	public BeaconScanner() throws Exception {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Ensures Bluetooth is available on the device and it is enabled.
		// If not, an exception is thrown.
		if (mBluetoothAdapter == null)
		{
			logger.warn("Device does not support Bluetooth.");
			throw new Exception("Device does not support bluetooth");
		}

		if (!mBluetoothAdapter.isEnabled())
		{
			logger.warn("Bluetooth not enabled");
			throw new Exception("Please enable bluetooth");
		}
		logger.info("Bluetooth supported");
	}
	
	/**
	 * Copies each scan result into the queue, where the consumer thread processes it.
	 */
	private BluetoothAdapter.LeScanCallback onBluetoothLEScan = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Read once: stop may set the field to null on another thread.
			ArrayBlockingQueue<ScanResult> queue = BeaconScanner.this.queue;
			if (queue == null) {
				logger.error("Queue is null, cannot handle LeScan.");
				return;
			} // always take the time to make sure that we do not get any null pointers
			String name = device.getName();
			String address = device.getAddress();
			// The scan record is copied because the consumer thread reads it after this callback
			// has returned.
			byte[] scanRecordCopy = new byte[scanRecord.length];
			for(int i = 0; i < scanRecord.length; i++) scanRecordCopy[i] = scanRecord[i];
			ScanResult result = new ScanResult(name, address, rssi, scanRecordCopy);
			try {
				// This waits at most 1 ms. When 300 results are already pending, offer returns
				// false and the result is dropped, so the scan callback never blocks for long.
				queue.offer(result, 1, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ex) {
				logger.error("InterruptedException: {}", ex.getLocalizedMessage());
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Starts this sensor and all connected listeners.
	 */
	@Override
	public boolean start(EventListener listener) {
		if (!super.start(listener)) {
			return true; // already started
		}
		
		// we should now start the beaconScanner scanner
		logger.info("start beacon scanner");
		startScan();
		return true;
	}
	
	private void startScan() {
		// started is set before the timers exist, because restartScan, its timer tasks and the
		// consumer all check it.
		this.started = true;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Each start gets a new queue and a new consumer thread. Stop discards both.
		this.queue = new ArrayBlockingQueue<ScanResult>(300);
		this.consumer = new BeaconConsumer(this.queue, this);
		// start the consumer in a new thread
		new Thread(this.consumer).start();
		logger.info("created consumer and queue and started consumer");
		// If the scan cannot start, no restart task is scheduled. Scanning then stays off until a
		// stop and a fresh start, while the consumer thread keeps running.
		if (mBluetoothAdapter.startLeScan(onBluetoothLEScan)) {
			adapterStarted = true;
			logger.info("Bluetooth scan started");
			// create the next task to restart this scanner after restartScanInterval
			currentTask = new TimerTask() {
				public void run() {
					restartScan();
				}
			};
			// The cycle is: scan for restartScanInterval ms, stop, wait scannerCooldownTime ms,
			// then start again. With the defaults one cycle is 10000 + 750 = 10750 ms.
			TimingProvider.getInstance().setTimeout(restartScanInterval, currentTask);
		} else {
			adapterStarted = false;
			logger.error("Unable to start Bluetooth scan");
		}
	}
	
	/**
	 * Called every restartScanInterval milliseconds to restart the beaconScanner.
	 */
	private void restartScan() {
		// Stop cancels the pending task of the cycle. This check, and the one in the cooldown task,
		// end a cycle whose task was already running.
		if (!started) return;
		try {
			if (adapterStarted) {
				mBluetoothAdapter.stopLeScan(onBluetoothLEScan);
				adapterStarted = false;
			}
		} catch (Exception ex) {
			logger.error("Error stopping LeScan: {}", ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		currentTask = new TimerTask(){
			public void run() {
				if (!started) return;
				adapterStarted = mBluetoothAdapter.startLeScan(onBluetoothLEScan);
				if (!adapterStarted) {
					logger.warn("Could not start the low energy scan");
				}
				// The next restart is scheduled even when starting failed, so a later cycle tries
				// again.
				currentTask = new TimerTask(){
					public void run() {
						restartScan();
					}
				};
				TimingProvider.getInstance().setTimeout(restartScanInterval, currentTask);
			}
		};
		TimingProvider.getInstance().setTimeout(scannerCooldownTime, currentTask);
	}

	@Override
	public boolean stop(EventListener listener) {
		if (!super.stop(listener)) {
			return true;
		} // not started yet
		
		// stop the beaconScanner and its restart cycle, so that a new start runs only its own
		if (currentTask != null) {
			TimingProvider.getInstance().unsetTimerTask(currentTask);
		}
		try {
			if (adapterStarted) {
				mBluetoothAdapter.stopLeScan(onBluetoothLEScan);
				adapterStarted = false;
			}
		} catch (Exception ex) {
			logger.error("Error stopping LeScan: {}", ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		// This only sets a flag. The consumer sees it after its current poll returns, which can
		// take up to 30 seconds.
		consumer.stop();
		consumer = null;
		queue = null;
		logger.info("Bluetooth scan stopped");
		return true;
	}

	@Override
	public boolean supportsSensorType(EventType type) {
		return (type == EventType.BLUETOOTH);
	}

	@Override
	public int hashCode() {
		// Every BeaconScanner equals every other (see equals), so one constant hash keeps hashCode
		// consistent with equals.
		return 89990;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return true;
	}
	
	/**
	 * Internal class used by the queue.
	 */
	private class ScanResult {
		public String name;
		public String address;
		public int rssi;
		public byte[] scanResponse;
		public ScanResult(String name, String address, int rssi, byte[] scanResponse) {
			this.name = name;
			this.address = address;
			this.rssi = rssi;
			this.scanResponse = scanResponse;
		}
	}
	
	/**
	 * The runnable for logic used in the queue.
	 */
	private class BeaconConsumer implements Runnable {
		
		private final BlockingQueue<ScanResult> queue;
		private final BeaconScanner scanner;
		private volatile boolean stop = false;
		
		public BeaconConsumer(BlockingQueue<ScanResult> queue, BeaconScanner scanner) {
			this.queue = queue;
			this.scanner = scanner;
		}
		
		public void stop() {
			this.stop = true;
		} // stop the runnable

		@Override
		public void run() {
			try {
				while (!stop) {
					// consume an event, waiting up to 30 seconds for one
					ScanResult currentResult = queue.poll(30, TimeUnit.SECONDS);
					if (currentResult != null) consume(currentResult);
				}
			} catch (InterruptedException ex) {
				logger.error("Interrupted exception in BeaconConsumer: {}", ex.getLocalizedMessage());
				ex.printStackTrace();
			}
		}

		private void consume(ScanResult result) {
			byte[] scanRecord = result.scanResponse;
			int rssi = result.rssi;
			String name = result.name;
			String address = result.address;
			
			// Bytes up to index 29 are read below, so shorter records are rejected.
			if (scanRecord.length < 30) {
				logger.error("Bad scanRecord size.");
				return;
			}
			// A Java byte is signed. Only negative values are accepted, and any record with 0 or
			// above here is dropped.
			byte txPower = scanRecord[29];
			if (txPower >= 0) {
				return;
			}
			
			// we have parsed the beacon correctly, add this beacon to be called on our event listeners
			ByteBuffer bb = ByteBuffer.wrap(scanRecord);
			// ByteBuffer reads big-endian by default. Bytes 9 to 24 form the UUID.
			long uuidLeft = bb.getLong(9);
			long uuidRight = bb.getLong(17);
			UUID uuid = new UUID(uuidLeft, uuidRight);
			// Masking makes the value unsigned. For example, bytes 0xFF 0xFE read as -2 and become
			// 65534. Major is bytes 25 to 26, minor bytes 27 to 28.
			int major = bb.getShort(25) & 0xFFFF;
			int minor = bb.getShort(27) & 0xFFFF;
			Beacon beacon = new Beacon(uuid, major, minor, address, name, txPower);
			// Now try to handle whether it is a kontakt.io beacon
			boolean hasScanResponse = false;
			// Any non-zero byte after index 29 counts as extra data. A record padded with zeros
			// counts as having none.
			for(int i = 30; i < scanRecord.length; i++) {
				if (scanRecord[i] != 0x00){
					hasScanResponse = true;
					break;
				}
			}
			if (hasScanResponse){
				try {
						byte[] manufacturerData = new byte[] {
							scanRecord[5], scanRecord[6], scanRecord[7], scanRecord[8]
						};
						
						// check for the iBeacon manufacturer prefix
						if (manufacturerData[0] == 0x4c && manufacturerData[1] == 0x00 && manufacturerData[2] == 0x02 && manufacturerData[3] == 0x15) {	
							// This is a Kontakt.io beacon
		
							byte deviceNameLength = scanRecord[30];
							// The fields after the name move with deviceNameLength. For a length
							// of 5, the code is read from bytes 43 to 46 and the battery from byte
							// 49.
							String deviceName = "";
							for(int i = 0; i < deviceNameLength; i++) {
								deviceName += (char) scanRecord[31 + i];
							}
							deviceName = deviceName.trim();
							String beaconCode = String.format("%s%s%s%s", 
									(char) scanRecord[29 + deviceNameLength + 1 + 8],
									(char) scanRecord[29 + deviceNameLength + 1 + 9],
									(char) scanRecord[29 + deviceNameLength + 1 + 10],
									(char) scanRecord[29 + deviceNameLength + 1 + 11]
							);
							// Reading past the record throws, which the catch below absorbs. The
							// beacon is then still emitted without these fields.
							int batteryLevel = scanRecord[29 + deviceNameLength + 1 + 14];
							beacon.setBatteryLevel(batteryLevel);
							beacon.setBeaconCode(beaconCode);
							beacon.setManufacturer("Kontakt");
							beacon.setHasScanResponse(true);
						}
				} catch (Exception ex) {
					// something went wrong while parsing this beacon
					logger.warn("Error in parsing beacon information: {}", ex);
				}
			}
			// The timestamp is the time of consumption, not the time of the scan callback.
			long time = TimingProvider.getInstance().getTime();
			// create the event and call the event listeners
			Event event = new Event(EventType.BLUETOOTH, new float[] { rssi }, time, new BeaconWrapper(beacon));
			ArrayList<Event> events = new ArrayList<Event>();
			events.add(event);
			// Results drained after stop are discarded.
			if (scanner.started) scanner.callEventListeners(events);
		}
		
	}
}
