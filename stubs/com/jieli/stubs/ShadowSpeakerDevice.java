package com.jieli.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric shadow of BluetoothDevice (registered in robolectric.properties) that hands each
 * insecure RFCOMM socket the app creates to the installed {@link SpeakerStandIn}. Robolectric only
 * shadows the secure call, and returns one shared socket there; this makes a fresh one per call.
 */
@Implements(BluetoothDevice.class)
public class ShadowSpeakerDevice extends ShadowBluetoothDevice {
	@RealObject private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// The uuid is ignored here; Android uses it to pick the service.
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		try {
			ReflectionHelpers.setField(socket, "mDevice", device);
		} catch (RuntimeException ignored) {
			// only getRemoteDevice() needs it
		}
		SpeakerStandIn.socketCreated(socket);
		return socket;
	}
}
