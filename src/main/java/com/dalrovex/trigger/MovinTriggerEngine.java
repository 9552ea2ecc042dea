/*
 * Turns a stream of beacon distance readings into one-shot trigger callbacks for the beacon the
 * user is approaching. It owns a MovinProximityEngine and registers itself as that engine's
 * listener. Each update is optionally filtered, added to a per-beacon history of recent distances
 * and scanned for a candidate that is within triggerDistance or closing in fast enough for its
 * distance band. The closest candidate fires the listeners and becomes hot. A hot beacon must pass
 * a cooldown test (lost, far away or moving away) and then wait cooldownDelay before it can fire
 * again; a preset sets the thresholds.
 */
package com.dalrovex.trigger;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.utils.TimingProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.dalrovex.proximity.MovinProximityEngine;
import com.dalrovex.proximity.MovinProximityEvent;
import com.dalrovex.proximity.MovinProximityListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MovinTriggerEngine implements MovinProximityListener {
	private static final Logger logger = LoggerFactory.getLogger(MovinTriggerEngine.class);
	
	/**
	 * start and stop only forward to this engine, and its updates arrive through
	 * onProximityUpdate.
	 */
	private MovinProximityEngine proximityEngine = new MovinProximityEngine();
	private List<MovinTriggerListener> triggerListeners;
	
	/**
	 * Readings below this distance fire at once, without looking at the history.
	 */
	private float triggerDistance;
	/**
	 * Three distance bands, bounded by the DeltaDistance fields, each with the average change per
	 * reading and the number of readings needed to count as approaching; beyond the third band
	 * only triggerDistance can fire.
	 */
	private float triggerDelta1;
	private float triggerDelta2;
	private float triggerDelta3;
	private float triggerDeltaDistance1;
	private float triggerDeltaDistance2;
	private float triggerDeltaDistance3;
	private int triggerHistoryCount1;
	private int triggerHistoryCount2;
	private int triggerHistoryCount3;
	
	/**
	 * A hot beacon starts cooling down when it is lost, beyond cooldownDistance, or moving away by
	 * more than cooldownDelta per reading on average over cooldownHistoryCount readings.
	 */
	private float cooldownDistance;
	private float cooldownDelta;
	private int cooldownHistoryCount;
	/**
	 * Compared with the TimingProvider time elapsed since the cooldown started; with 0, the beacon
	 * is freed at the first later check whose time is larger.
	 */
	private int cooldownDelay;
	
	private BeaconFilter filter;
	
	/**
	 * Cannot become a trigger candidate until it cools down or is reported lost, so one beacon
	 * cannot fire twice in a row.
	 */
	private Beacon lastTriggeredBeacon;
	/**
	 * Newest distance first, at most 7 readings per beacon.
	 */
	private Map<Beacon, List<Float>> beaconHistory;
	// Value -1 means triggered without a running cooldown; otherwise the time the cooldown started
	private Map<Beacon, Long> hotBeacons;
	
	
	
	
	public MovinTriggerEngine() throws Exception {
		this(MovinTriggerPreset.TURN_BY_TURN, 0);
	}
	
	public MovinTriggerEngine(MovinTriggerPreset preset, int cooldownDelay) throws Exception {
		this.proximityEngine.addProximityListener(this);
		
		this.beaconHistory = new HashMap<Beacon, List<Float>>();
		this.hotBeacons = new HashMap<Beacon, Long>();
		
		this.triggerListeners = new ArrayList<MovinTriggerListener>();
		
		this.cooldownDelay = cooldownDelay;
		
		applyPreset(preset);
	}
	
	
	
	
	
	
	// Interface
	public void setBeaconFilter(BeaconFilter filter) {
		this.filter = filter;
	}
	
	public void addTriggerListener(MovinTriggerListener listener) {
		this.triggerListeners.add(listener);
	}
	
	public void removeTriggerListener(MovinTriggerListener listener) {
		this.triggerListeners.remove(listener);
	}
	
	public void start() {
		this.proximityEngine.start();
	}
	
	public void stop() {
		this.proximityEngine.stop();
	}
	
	
	
	
	
	
	// Implementation
	public void setPreset(MovinTriggerPreset preset) {
		// Replaces the thresholds without clearing the history or hot state; the new values apply
		// from the next update.
		applyPreset(preset);
	}
	
	public void setCooldownDelay(int delay) {
		this.cooldownDelay = delay;
	}
	
	/**
	 * A preset with no matching case leaves every threshold unchanged, and a null preset throws
	 * NullPointerException in the switch. IN_RANGE fires below 40 at once, and between 40 and 50
	 * when the newest reading is smaller than the one before.
	 */
	private void applyPreset(MovinTriggerPreset preset) {
		switch (preset) {
			case TURN_BY_TURN:
					this.triggerDistance = 3.00f;
					this.triggerDelta1 = -0.625f;
					this.triggerDelta2 = -1.00f;
					this.triggerDelta3 = -1.5625f;
					this.triggerDeltaDistance1 = 7.00f;
					this.triggerDeltaDistance2 = 10.0f;
					this.triggerDeltaDistance3 = 18.0f;
					this.triggerHistoryCount1 = 4;
					this.triggerHistoryCount2 = 5;
					this.triggerHistoryCount3 = 6;
					
					this.cooldownDistance = 18.0f;
					this.cooldownDelta = 2.00f;
					this.cooldownHistoryCount = 4;
				break;
			case IN_RANGE:
					this.triggerDistance = 40.0f;
					this.triggerDelta1 = 0.00f;
					this.triggerDelta2 = 0.00f;
					this.triggerDelta3 = 0.00f;
					this.triggerDeltaDistance1 = 50.0f;
					this.triggerDeltaDistance2 = 50.0f;
					this.triggerDeltaDistance3 = 50.0f;
					this.triggerHistoryCount1 = 2;
					this.triggerHistoryCount2 = 2;
					this.triggerHistoryCount3 = 2;
				
					this.cooldownDistance = 50.0f;
					this.cooldownDelta = 1000.0f;
					this.cooldownHistoryCount = 2;
				break;
			case DEMO:
					this.triggerDistance = 3.50f;
					this.triggerDelta1 = -0.625f;
					this.triggerDelta2 = -1.00f;
					this.triggerDelta3 = -1.5625f;
					this.triggerDeltaDistance1 = 6.00f;
					this.triggerDeltaDistance2 = 8.0f;
					this.triggerDeltaDistance3 = 14.0f;
					this.triggerHistoryCount1 = 4;
					this.triggerHistoryCount2 = 5;
					this.triggerHistoryCount3 = 6;
					
					this.cooldownDistance = 4.0f;
					this.cooldownDelta = 2.00f;
					this.cooldownHistoryCount = 4;
				break;
		}
	}
	
	
	
	
	
	
	// Updates
	@Override
	public void onProximityUpdate(List<MovinProximityEvent> events) {
		// Events the filter drops update neither the history nor the hot state.
		if (filter != null) {
			updateBeacons(filter.applyFilter(events));
		} else {
			updateBeacons(events);
		}
	}
	
	/**
	 * Runs three passes in this order: record every reading, pick the closest trigger candidate,
	 * then test hot beacons for cooldown. The history goes first because both tests read it,
	 * including the current reading.
	 */
	private void updateBeacons(List<MovinProximityEvent> measurements) {
		long curTime = TimingProvider.getInstance().getTime();
		for (MovinProximityEvent measurement : measurements) {
			updateBeaconHistory(measurement);
		}
		
		MovinProximityEvent closestBeaconMeasurement = null;
		for (MovinProximityEvent measurement : measurements) {
			if (lastTriggeredBeacon != null && lastTriggeredBeacon.equals(measurement.beacon)) {
				continue;
			}
			
			// Only the closest candidate counts; if it is already hot, no listener is called in
			// this update, even when a farther candidate is not hot.
			if (tryTriggerBeacon(measurement)) {
				if (closestBeaconMeasurement == null || measurement.distance < closestBeaconMeasurement.distance) {
					closestBeaconMeasurement = measurement;
				}
			}
		}
		
		boolean triggered = false;
		if (closestBeaconMeasurement != null) {
			Beacon triggerBeacon = closestBeaconMeasurement.beacon;
			if (!hotBeacons.containsKey(triggerBeacon)) {
				callTriggerListeners(triggerBeacon);
				lastTriggeredBeacon = triggerBeacon;
				hotBeacons.put(triggerBeacon, -1L);
				
				triggered = true;
			}
		}
		
		for (MovinProximityEvent measurement : measurements) {
			Beacon beacon = measurement.beacon;
			if (isBeaconHot(beacon)) {
				// A beacon whose cooldown time is running is left alone until isBeaconHot removes
				// it after cooldownDelay.
				if (hasBeaconStartedCooldownDelay(beacon)) {
					continue;
				}
				
				// The beacon that fired in this update is not tested for cooldown in the same
				// update.
				if (triggered && beacon.equals(lastTriggeredBeacon)) {
					continue;
				}
				
				if (tryCooldownBeacon(measurement)) {
					hotBeacons.put(beacon, curTime);
					
					// Cooling down lifts the lastTriggeredBeacon exclusion, but the beacon can
					// only fire again after isBeaconHot drops it.
					if (lastTriggeredBeacon != null && lastTriggeredBeacon.equals(beacon)) {
						lastTriggeredBeacon = null;
					}
				}
			}
		}
	}
	
	/**
	 * Has a side effect: once more than cooldownDelay has passed since the cooldown started, the
	 * entry is removed and the beacon counts as cold. Entries are only checked for beacons that
	 * appear in an update.
	 */
	private boolean isBeaconHot(Beacon beacon) {
		if (!hotBeacons.containsKey(beacon)) {
			return false;
		}
		
		long value = hotBeacons.get(beacon);
		if (value != -1) {
			if (TimingProvider.getInstance().getTime() - value > cooldownDelay) {
				hotBeacons.remove(beacon);
				return false;
			}
		}
		
		return true;
	}
	
	private boolean hasBeaconStartedCooldownDelay(Beacon beacon) {
		if (!hotBeacons.containsKey(beacon)) {
			return false;
		}
		
		long value = hotBeacons.get(beacon);
		if (value != -1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Differences are newer minus older, so a positive average means the beacon is moving away.
	 * Example with TURN_BY_TURN and history [14, 11, 8.5, 6]: 14 is under 18, and the differences
	 * 3, 2.5 and 2.5 average 2.67, which is above 2.00, so the cooldown starts.
	 */
	private boolean tryCooldownBeacon(MovinProximityEvent measurement) {
		if (measurement.distance == -1) {
			return true;
		}
		
		if (measurement.distance > cooldownDistance) {
			return true;
		}
		
		int requiredHistory = cooldownHistoryCount;
		float requiredAverageDelta = cooldownDelta;
		
		List<Float> history = beaconHistory.get(measurement.beacon);
		if (history == null || history.size() < requiredHistory || requiredHistory == -1) {
			return false;
		}
		
		float totalDelta = 0f;
		for (int i = 0; i < requiredHistory - 1; i++) {
			float curDistance = history.get(i);
			float prevDistance = history.get(i + 1);
			float difference = curDistance - prevDistance;
			totalDelta += difference;
		}
		float averageDelta = totalDelta / (requiredHistory - 1);
		if (averageDelta > requiredAverageDelta) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * A negative average means approaching, and the band for the current distance sets how many
	 * readings are needed and how steep. Example with TURN_BY_TURN at distance 8 (band 7 to 10):
	 * it needs 5 readings and an average below -1.00. History [8, 9.2, 10.1, 11.5, 12.2] gives
	 * -1.2, -0.9, -1.4 and -0.7, an average of -1.05, so it triggers.
	 */
	private boolean tryTriggerBeacon(MovinProximityEvent measurement) {
		if (measurement.distance == -1) {
			return false;
		}
		
		if (measurement.distance < triggerDistance) {
			return true;
		}
		
		int requiredHistory = getTriggerHistoryForDistance(measurement.distance);
		float requiredAverageDelta = getTriggerDeltaForDistance(measurement.distance);
		
		List<Float> history = beaconHistory.get(measurement.beacon);
		// Beyond the third band requiredHistory is -1, which the size check cannot reject, so the
		// explicit -1 test does.
		if (history == null || history.size() < requiredHistory || requiredHistory == -1) {
			return false;
		}
		
		float totalDelta = 0f;
		for (int i = 0; i < requiredHistory - 1; i++) {
			float curDistance = history.get(i);
			float prevDistance = history.get(i + 1);
			float difference = curDistance - prevDistance;
			totalDelta += difference;
		}
		// Dividing by requiredHistory - 1 needs counts of at least 2, which every preset here
		// sets.
		float averageDelta = totalDelta / (requiredHistory - 1);
		if (averageDelta < requiredAverageDelta) {
			return true;
		}
		
		return false;
	}
	
	private int getTriggerHistoryForDistance(float distance) {
		if (distance < triggerDeltaDistance1) {
			return triggerHistoryCount1;
		} else if (distance < triggerDeltaDistance2) {
			return triggerHistoryCount2;
		} else if (distance < triggerDeltaDistance3) {
			return triggerHistoryCount3;
		}
		
		// -1 marks a distance outside all bands, which tryTriggerBeacon rejects.
		return -1;
	}
	
	private float getTriggerDeltaForDistance(float distance) {
		if (distance < triggerDeltaDistance1) {
			return triggerDelta1;
		} else if (distance < triggerDeltaDistance2) {
			return triggerDelta2;
		} else if (distance < triggerDeltaDistance3) {
			return triggerDelta3;
		}
		
		// Paired with the -1 history count, which returns before this value is compared.
		return -1000f;
	}
	
	private void updateBeaconHistory(MovinProximityEvent measurement) {
		Beacon beacon = measurement.beacon;
		
		// A lost beacon drops its history, so the history tests need fresh readings before they
		// apply again, and it stops being excluded as the last trigger.
		if (measurement.distance == -1) {
			beaconHistory.remove(beacon);
			if (lastTriggeredBeacon != null && lastTriggeredBeacon.equals(beacon)) {
				lastTriggeredBeacon = null;
			}
			
			return;
		}
		
		if (!beaconHistory.containsKey(beacon)) {
			beaconHistory.put(beacon, new ArrayList<Float>());
		}
		
		List<Float> history = beaconHistory.get(beacon);
		// Inserting at the front keeps index 0 as the newest reading.
		history.add(0, measurement.distance);
		
		// Keeps 7 readings, more than the largest history count of 6 in the presets.
		if (history.size() > 7) {
			history.remove(history.size() - 1);
		}
	}
	
	private void callTriggerListeners(Beacon beacon) {
		// A copy, so that a listener may add or remove listeners from inside beaconTriggered.
		for (MovinTriggerListener listener : new ArrayList<MovinTriggerListener>(triggerListeners)) {
			listener.beaconTriggered(beacon.getUUID(), beacon.getMajor(), beacon.getMinor());
		}
	}
}
