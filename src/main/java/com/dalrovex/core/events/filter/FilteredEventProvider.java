/*
 * Smooths the events of another provider: onEvent corrects one scalar Kalman filter per value of
 * each sender's events, and a timer task started in start predicts every filter forward and sends
 * the estimates to this provider's listeners as new events. Filters are grouped first by event
 * type, then by sender, each group carrying the time of its last correction. Senders not corrected
 * within maximumAge, or with any estimate outside the bounds, are dropped at the next tick. Both
 * onEvent and the timer task read and change filterMap, which is why both levels are concurrent
 * maps.
 */
package com.dalrovex.core.events.filter;

import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventSender;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.Tuple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.math3.filter.DefaultMeasurementModel;
import org.apache.commons.math3.filter.DefaultProcessModel;
import org.apache.commons.math3.filter.KalmanFilter;
import org.apache.commons.math3.filter.MeasurementModel;
import org.apache.commons.math3.filter.ProcessModel;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * This class shall be used to create EventProviders with filtered events.
 */
public class FilteredEventProvider extends EventProvider implements EventListener {

	private static final Logger logger = LoggerFactory.getLogger(FilteredEventProvider.class);

	private EventProvider rawEventProvider;
	private double measurementNoise;
	private double processNoise;
	private double filterEstimate;
	private double minimumValue;
	private double maximumValue;
	private int maximumAge;
	private int callbackInterval;
	private TimerTask timerTask;
	/**
	 * Outer key is the event type; inner key is the sender wrapped by onEvent in a
	 * FilterIdentifier; the tuple holds the last correction time in x and one filter per value
	 * index in y.
	 */
	private ConcurrentHashMap<EventType, ConcurrentHashMap<EventSender, Tuple<Long, KalmanFilter[]>>> filterMap;
	
	public FilteredEventProvider(
			EventProvider rawEventProvider,
			double measurementNoise,
			double processNoise,
			double filterEstimate,
			double minimumValue,
			double maximumValue,
			int maximumAge,
			int callbackInterval
			) {
		this.rawEventProvider = rawEventProvider;
		this.measurementNoise = measurementNoise;
		this.processNoise = processNoise;
		this.filterEstimate = filterEstimate;
		this.minimumValue = minimumValue;
		this.maximumValue = maximumValue;
		this.maximumAge = maximumAge;
		this.callbackInterval = callbackInterval;
		this.filterMap = new ConcurrentHashMap<EventType, ConcurrentHashMap<EventSender,Tuple<Long, KalmanFilter[]>>>();
	}
	
	/**
	 * Changes the callback interval; a running TimerTask keeps its interval.
	 * @param interval The interval that will be used the next time this provider is started.
	 */
	public void setCallbackInterval(int interval) {
		this.callbackInterval = interval;
	}

	@Override
	public void onEvent(List<Event> events) {
		
		for (Event event : events) {
			if (!filterMap.containsKey(event.type)) {
				// create inner level hash map
				filterMap.put(event.type, new ConcurrentHashMap<EventSender, Tuple<Long, KalmanFilter[]>>());
			}
			ConcurrentHashMap<EventSender, Tuple<Long, KalmanFilter[]>> eventTypeBasedMap = filterMap.get(event.type);
			
			// A fresh identifier is built for every event, so finding an existing filter group
			// depends on FilterIdentifier's equals and hashCode matching for the same sender.
			FilterIdentifier curObject = new FilterIdentifier(
				this, event.sender
			); // the id for the current object
			
			// A new sender gets one filter per value, each seeded with that value and stamped with
			// the event time, then corrected below with the same value.
			if (!eventTypeBasedMap.containsKey(curObject)) {
				// create filters and add them to the outer map
				KalmanFilter[] kalmanFilters = new KalmanFilter[event.values.length];
				for (int i = 0; i < event.values.length; i++) {
					kalmanFilters[i] = createKalmanFilter(event.values[i]);
				}
				Tuple<Long, KalmanFilter[]> timedKalmanFilters = new Tuple<Long, KalmanFilter[]>(
					event.time, kalmanFilters
				);
				eventTypeBasedMap.put(curObject, timedKalmanFilters);
			}
			
			Tuple<Long, KalmanFilter[]> objectBasedFilters = eventTypeBasedMap.get(curObject);
			
			// re-insert the filters of this object
			eventTypeBasedMap.remove(curObject);
			eventTypeBasedMap.put(curObject, objectBasedFilters);
			
			// With one filter and an event of two values, the group is removed and the return
			// skips every remaining event of the batch; the sender's next event builds fresh
			// filters.
			if (objectBasedFilters.y.length != event.values.length) {
				// length has changed, drop the filters and stop handling this batch
				eventTypeBasedMap.remove(curObject);
				return;
			}
			for (int i = 0; i < event.values.length; i++) {
				KalmanFilter curFilter = objectBasedFilters.y[i];
				RealVector vec = new ArrayRealVector(new double[] {
					event.values[i]
				});
				curFilter.correct(vec);
			}
			// Stamping after the corrections makes maximumAge count from the latest measurement.
			objectBasedFilters.x = event.time;
		}
	}
	
	/**
	 * A constant scalar model: A, B and H are 1, so each predict adds its control input to the
	 * state and processNoise to the variance, and each correct uses measurementNoise; with R of 1,
	 * the first correction halves the starting variance of 1 to 0.5 and leaves the seeded state
	 * unchanged.
	 */
	private KalmanFilter createKalmanFilter(double initialValue) {
		RealMatrix A = new Array2DRowRealMatrix(new double[] { 1 });
		RealMatrix B = new Array2DRowRealMatrix(new double[] { 1 });
		RealMatrix H = new Array2DRowRealMatrix(new double[] { 1 });
		RealVector x = new ArrayRealVector(new double[] { initialValue });
		RealMatrix Q = new Array2DRowRealMatrix(new double[] { processNoise });
		RealMatrix P0 = new Array2DRowRealMatrix(new double[] { 1 });
		RealMatrix R = new Array2DRowRealMatrix(new double[] { measurementNoise });

		ProcessModel pm = new DefaultProcessModel(A, B, Q, x, P0);
		MeasurementModel mm = new DefaultMeasurementModel(H, R);
		return new KalmanFilter(pm, mm);
	}
	
	private List<Event> getCurrentResults() {
		/**
		 * When this method call, we should return the current results in
		 * an array but also drop any objects that has not been updated for some time
		 * or whose estimate is out of bounds.
		 */
		List<Event> events = new ArrayList<Event>();
		long currentTime = TimingProvider.getInstance().getTime();
		List<Tuple<EventType, EventSender>> filtersToRemove = new ArrayList<Tuple<EventType, EventSender>>();
		for (Map.Entry<EventType, ConcurrentHashMap<EventSender, Tuple<Long, KalmanFilter[]>>> eventBasedMap : filterMap.entrySet()) {
			for (Map.Entry<EventSender, Tuple<Long, KalmanFilter[]>> objectBasedFilters : eventBasedMap.getValue().entrySet()) {
				Tuple<Long, KalmanFilter[]> filters = objectBasedFilters.getValue();
				// Both times must be in the same unit; with maximumAge 5000, a group last
				// corrected at 1000 is dropped at 7000, while an age of exactly 5000 is kept.
				if (currentTime - filters.x > maximumAge) {
					filtersToRemove.add(new Tuple<EventType, EventSender>(
							eventBasedMap.getKey(), objectBasedFilters.getKey()
					)); // the filter has not been updated for too long, remove it
					continue;
				}
				float[] values = new float[filters.y.length];
				boolean outOfBounds = false;
				for (int i = 0; i < filters.y.length; i++) {
					KalmanFilter curFilter = filters.y[i];

					// update the filters
					curFilter.predict(new ArrayRealVector(new double[] {
							filterEstimate
					}));
					
					float estimate = (float) curFilter.getStateEstimation()[0];
					
					// Both bounds are inclusive; one value out of range drops the whole sender,
					// and its remaining filters are not predicted this tick.
					if (estimate < minimumValue || estimate > maximumValue) {
						// the estimation is out of bounds, remove the filter and clear the values
						outOfBounds = true;
						
						filtersToRemove.add(new Tuple<EventType, EventSender>(
								eventBasedMap.getKey(), objectBasedFilters.getKey()
						));
						break;
					}
					
					values[i] = estimate;
				}
				
				if (!outOfBounds) {
					// The output keeps the raw event type but takes the tick time and a sender
					// wrapped with this provider.
					Event curEvent = new Event(
							eventBasedMap.getKey(),
							values,
							currentTime,
							new FilterIdentifier(this, objectBasedFilters.getKey())
					);
					events.add(curEvent); // we have an event
				}
			}
		}
		
		// remove all the filters from the filter map
		for (Tuple<EventType, EventSender> toRemove : filtersToRemove) {
			// Removals are collected and applied after the loops, so the maps are not changed
			// while they are being iterated; the inner map always exists because inner maps are
			// never removed.
			this.filterMap.get(toRemove.x).remove(toRemove.y);
		}
		return events;
	}
	
	@Override
	public boolean start(EventListener listener) {
		if (!super.start(listener)) {
			return true; // already started
		}
		
		rawEventProvider.start(this);
		
		timerTask = new TimerTask() {
			
			@Override
			public void run() {
				List<Event> events = getCurrentResults();
				// Listeners are called on every tick, even when no sender is left and the list is
				// empty.
				callEventListeners(events);
			}
		};
		// callbackInterval is passed as both arguments, and it is read here, which is why a later
		// setCallbackInterval affects only the next start.
		TimingProvider.getInstance().setInterval(callbackInterval, callbackInterval, timerTask);
		
		return true;
	}

	@Override
	public boolean stop(EventListener listener) {
		if (!super.stop(listener)) {
			return true; // already stopped
		}
		
		rawEventProvider.stop(this);
		
		if (timerTask != null) TimingProvider.getInstance().unsetTimerTask(timerTask);
		timerTask = null;
		return true;
	}

	@Override
	public boolean supportsSensorType(EventType type) {
		// Output events keep their input types, so this provider supports exactly what the raw
		// provider supports.
		return rawEventProvider.supportsSensorType(type);
	}

	@Override
	public int hashCode() {
		// Equality depends only on the raw provider, so two filters with different noise settings
		// over equal raw providers are equal; the offset keeps hashCode consistent with that.
		return this.rawEventProvider.hashCode() + 10;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		if (!this.rawEventProvider.equals(((FilteredEventProvider)obj).rawEventProvider)) {
			return false;
		}
		return true;
	}

}
