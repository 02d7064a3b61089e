/*
 * Starts listening to the accelerometer at game rate as soon as it is constructed, and keeps
 * listening until stop is called. Each reading whose magnitude exceeds gravity by the threshold
 * counts as a shake, reported to the listener at most once per interval.
 */
package com.telvinex.Util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

//摇一摇: 加速度超出重力 SHAKE_THRESHOLD 即为一次摇晃,一秒内只报一次
public class ShakeListener implements SensorEventListener {
	private static final float SHAKE_THRESHOLD = 10f; //m/s²
	private static final long SHAKE_INTERVAL = 1000000000L; //纳秒,与 SensorEvent.timestamp 同单位

	private SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	/**
	 * Starting one interval in the past lets the very first shake through.
	 */
	private long lastShakeTime = -SHAKE_INTERVAL;

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Subtracts gravity from the acceleration's magnitude, e.g. values (0, 0, 20) give 20 -
		// 9.81 = 10.19, just over the threshold.
		double delta = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		// With no listener set, a shake is dropped and the timer is not reset.
		if (delta > SHAKE_THRESHOLD && event.timestamp - lastShakeTime >= SHAKE_INTERVAL && onShakeListener != null) {
			lastShakeTime = event.timestamp;
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
