/*
 * Drives LowEnergyService directly under Robolectric against stub lamps, and checks that the next
 * request is still accepted after each outcome of a connect, disconnect or write. Each test sets a
 * stub lamp's refuses or failsWrites flag, or the shadow GATT write result, then calls the
 * service. It then reads the action of the newest broadcast through last(). That helper must run
 * the main looper first, so that broadcasts posted from the GATT callbacks are recorded before the
 * list is read.
 */
package com.dalrelin.gunilamppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;

import com.dalrelin.gunilamppro.activity.LowEnergyService;
import com.dalrelin.gunilamppro.stubs.Lamps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The service's one pending-operation slot: each outcome of a connect, disconnect or write frees it. */
@RunWith(RobolectricTestRunner.class)
public class LowEnergyServiceTest {
	/**
	 * One eight-byte frame, ending in 0D 0A (carriage return, line feed). The write test expects
	 * the lamp to receive it as the hex text 8004000000100D0A followed by a newline.
	 */
	private static final byte[] FRAME = {(byte) 0x80, 0x04, 0, 0, 0, 0x10, 0x0D, 0x0A};
	private LowEnergyService service;
	private Lamps.Lamp a, b;

	@Before
	public void setUp() {
		// Clears the stub registry before adding lamps, so flags and received frames never carry
		// over from an earlier test.
		Lamps.reset();
		a = Lamps.add("Lamp-A", "00:11:22:33:44:01", "0000");
		b = Lamps.add("Lamp-B", "00:11:22:33:44:02", "0000");
		service = Robolectric.setupService(LowEnergyService.class);
		// initialize() must succeed before any connect call, and every test below relies on that.
		assertTrue(service.initialize());
	}

	private String last() {
		// Runs queued main-looper work first, so broadcasts posted by the callbacks are in the
		// list before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the newest broadcast counts. An empty list would throw here, so every caller first
		// makes the service send something.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void aRefusedConnectLeavesTheNextConnectFree() {
		a.refuses = true;
		// The call itself still returns true; the refusal shows only as the CONNECT_FAIL
		// broadcast.
		assertTrue(service.connectBluetoothDevice(a.address));
		assertEquals(LowEnergyService.ACTION_GATT_CONNECT_FAIL, last());
		assertTrue(service.connectBluetoothDevice(b.address));
		assertEquals(LowEnergyService.ACTION_GATT_CONNECTED, last());
	}

	@Test
	public void aDisconnectClosesTheLinkAndTheLampConnectsAgain() {
		assertTrue(service.connectBluetoothDevice(a.address));
		assertEquals(LowEnergyService.ACTION_GATT_CONNECTED, last());
		BluetoothGatt first = a.gatt;
		assertTrue(service.disconnectBluetoothDevice(a.address));
		assertEquals(LowEnergyService.ACTION_GATT_DISCONNECTED, last());
		// The old GATT object must be closed, not just disconnected, before the same address
		// connects again.
		assertTrue(shadowOf(first).isClosed());
		assertTrue(service.connectBluetoothDevice(a.address));
		assertEquals(LowEnergyService.ACTION_GATT_CONNECTED, last());
	}

	@Test
	public void aFailedOrRefusedWriteLeavesTheNextWriteFree() {
		assertTrue(service.connectBluetoothDevice(a.address));
		assertEquals(LowEnergyService.ACTION_GATT_CONNECTED, last());
		a.failsWrites = true;
		assertTrue(service.writeBluetoothDevice(a.address, true, FRAME));
		assertEquals(LowEnergyService.ACTION_GATT_WRITE_FAIL, last());
		a.failsWrites = false;
		shadowOf(a.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
		// A GATT that rejects the write at once makes writeBluetoothDevice return false with no
		// broadcast. The next write must still go through.
		assertFalse(service.writeBluetoothDevice(a.address, true, FRAME));
		shadowOf(a.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
		assertTrue(service.writeBluetoothDevice(a.address, true, FRAME));
		assertEquals(LowEnergyService.ACTION_GATT_WRITE, last());
		assertEquals("8004000000100D0A\n", a.received());
	}

	@Test
	public void unbindingBeforeInitializeClosesNothing() {
		LowEnergyService fresh = Robolectric.setupService(LowEnergyService.class);
		// There is no assertion: the test passes if onUnbind throws nothing when initialize() was
		// never called.
		fresh.onUnbind(new Intent(RuntimeEnvironment.getApplication(), LowEnergyService.class));
	}
}
