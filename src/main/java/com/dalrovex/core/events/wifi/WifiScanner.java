/*
 * Turns Android Wi-Fi scan results into WIFI events for the listeners kept by EventProvider. start
 * registers through the superclass, runs a first scan and gives TimingProvider a task that stops
 * and restarts scanning on a fixed interval. Each scan holds a high-performance Wi-Fi lock and
 * registers a receiver, which turns each broadcast into one batch of events. stop removes the task
 * and undoes the lock and receiver, and both the receiver and the task check the inherited started
 * flag.
 */
package com.dalrovex.core.events.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dalrovex.core.data.measurement.AccessPoint;
import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.utils.TimingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class WifiScanner extends EventProvider {

	private static final Logger logger = LoggerFactory.getLogger(WifiScanner.class);
	private static final int RESET_SCANNER_INTERVAL = 10000;
	private Context context;
	private WifiManager mWifiManager;
	private WifiManager.WifiLock mWifiLock;
	private TimerTask task;

	public WifiScanner(Context c) {
		this.context = c;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, WifiScanner.class.getSimpleName());
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive after the provider has stopped are dropped without reading
			// any results.
			if(!started){
				return;
			}
			// One timestamp is taken per broadcast, so every event in the batch carries the same
			// time.
			final long time = TimingProvider.getInstance().getTime();

			List<ScanResult> results = mWifiManager.getScanResults();

			List<Event> events = new ArrayList<Event>();
			for (ScanResult res : results) {
				final AccessPoint accessPoint = new AccessPoint(res.SSID, res.BSSID, res.frequency,
						res.capabilities);
				float rssi = res.level;
				// The value array holds only the signal level; the access point's identity travels
				// in the wrapper.
				Event event = new Event(EventType.WIFI,new float[]{rssi}, time, new AccessPointWrapper(accessPoint));
				events.add(event);
			}
			// All results go to listeners in one call; a scan that finds nothing still delivers an
			// empty list.
			callEventListeners(events);
		}
	};
	

	@Override
	public boolean start(EventListener listener) {
		if (!super.start(listener)) {
			return true;
		}
		//reset scanner every 10 seconds
		this.task = new TimerTask() {
			@Override
			public void run() {
				// Under the lock stop holds, so a stop cannot come between the check and the start.
				synchronized (WifiScanner.this) {
					// Stopping first releases the lock and unregisters the receiver, so the
					// restart re-acquires and re-registers each of them once.
					stopScan();
					if(!started){
						return;
					}
					startScan();
				}
			}
		};
		TimingProvider.getInstance().setInterval(RESET_SCANNER_INTERVAL, RESET_SCANNER_INTERVAL, task);
		startScan();
		return true;
	}

	private void startScan() {
		mWifiLock.acquire();
		context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		if(!mWifiManager.startScan()){
			logger.warn("Could not start Wifi scan");
		} else {
			logger.info("WiFi scan started");
		}
	}

	@Override
	public synchronized boolean stop(EventListener listener) {
		if (!super.stop(listener)) {
			return true;
		}
		TimingProvider.getInstance().unsetTimerTask(this.task);
		this.stopScan();
		return true;
	}

	private void stopScan() {
		if (mWifiLock != null) {
			if (mWifiLock.isHeld()) {
				mWifiLock.release();	
			}
		}
		try {
			// unregisterReceiver throws when the receiver is not registered, as after an earlier
			// stop; the catch only logs it.
			context.unregisterReceiver(receiver);
		} catch (Throwable t) {
			logger.error("Error (context.unregisterReceiver) occurred in stopScan: {}", t);
		}
		logger.info("WiFi scan stopped");
	}

	@Override
	public boolean supportsSensorType(EventType type) {
		if (type == EventType.WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * Every instance has the same hash and equals any other WifiScanner, so collections treat all
	 * scanners as one provider.
	 */
	@Override
	public int hashCode() {
		return 112211111;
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
}
