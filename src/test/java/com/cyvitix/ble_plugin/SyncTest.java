/*
 * Tests tag sync from end to end. CONNECT_TO_THIS_TAG followed by an advert makes the app connect.
 * A second after the tag accepts, the app writes the record key to start from. Each notified
 * packet then becomes sync_data on ble_channel, and an all-0xff packet ends the sync and closes
 * the link. Dropped links, a stalled watchdog, a later request and a request no tag answers are
 * also covered. The watchdog runs on the service's serviceStartThread, so its looper is idled
 * along with the main one.
 */
package com.cyvitix.ble_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.cyvitix.single_pager.DartSide;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  private final SimulatedTag tag = new SimulatedTag("AA:BB:CC:DD:EE:01");
  private DartSide dart;
  private BleService service;

  @Before
  public void startScanning() {
    dart = new DartSide();
    service = dart.startScan(null);
  }

  @After
  public void stop() {
    dart.close();
  }

  /** A packet as the tag sends it: ticks and record key, little-endian, then the field bytes. */
  private static byte[] packet(long ticks, int key, int... field) {
    // The packet is fixed at 20 bytes: ticks at 0..3, key at 4..5, fields from 6, and unused bytes
    // left zero.
    byte[] packet = new byte[20];
    for (int i = 0; i < 4; i++) {
      packet[i] = (byte) (ticks >> (8 * i));
    }
    packet[4] = (byte) key;
    packet[5] = (byte) (key >> 8);
    for (int i = 0; i < field.length; i++) {
      packet[6 + i] = (byte) field[i];
    }
    return packet;
  }

  /** Asks for the tag (its address in lower case) from 20 records back, then it advertises. */
  private void connectAndAdvertise(int tagType, int newestKey) {
    Map<String, Object> request = new HashMap<>();
    request.put("macID", "aa:bb:cc:dd:ee:01");
    // Twenty records back from the newest key in the advert; with 500 the start key is 481.
    request.put("recKeyToStartSyncFrom", 20);
    request.put("endTime", "2026-01-01 00:00:00");
    dart.call("CONNECT_TO_THIS_TAG", request);
    tag.advertise(SimulatedTag.advert(tagType, newestKey, 7000));
  }

  /** The tag takes the connection; a second later the app writes the key to start from. */
  private void acceptAndWaitForStartKey() {
    tag.acceptConnection();
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
  }

  /** The tag sends its end marker, and the app closes the link. */
  private void endOfData() {
    byte[] end = new byte[20];
    Arrays.fill(end, (byte) 0xff);
    tag.notify(end);
    shadowOf(service.serviceStartThread.getLooper()).idle();
  }

  /** Time passes second by second, on the main thread and on the watchdog's. */
  private void pass(int seconds) {
    for (int i = 0; i < seconds; i++) {
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      shadowOf(service.serviceStartThread.getLooper()).idle();
      DartSide.idle();
    }
  }

  private List<Object> tagStatus() {
    return dart.argumentsOf("ble_channel", "tagStatus");
  }

  private Map<?, ?> syncData(int index) {
    return (Map<?, ?>) dart.argumentsOf("ble_channel", "sync_data").get(index);
  }

  /** The UTC time that the packet's ticks give, from the advert's phone time, plus delay s. */
  private static String expectedTime(Map<?, ?> syncData, long packetTicks, long delay) {
    // For example, packet ticks 6400 against the advert's 7000 with delay 30 give GwEp - 600 + 30,
    // formatted.
    return BleUtils.formatEpochSeconds((long) syncData.get("GwEp") - (7000 - packetTicks) + delay);
  }

  @Test
  public void a8TagSyncsFromTheStartKeyToTheEndMarker() {
    connectAndAdvertise(0xa8, 500);
    // The advert alone gives the status Close By, before any connection.
    assertEquals(Arrays.asList("Close By"), tagStatus());
    // The advert's raw battery byte 3 is reported as level 5.
    assertEquals(Arrays.asList(5), dart.argumentsOf("ble_channel", "batteryLevel"));
    acceptAndWaitForStartKey();
    assertEquals("Tag Connected", tagStatus().get(1));
    // 500 - 20 + 1 = 481 = 0x01e1, written low byte first.
    assertArrayEquals(new byte[] {(byte) 0xe1, 0x01}, tag.lastWritten());

    tag.notify(packet(6400, 481, 0x75, 30, 0, 0x29, 0x09));      // kind 7: delay 30, 23.45
    tag.notify(packet(6100, 480, 0x16, 0, 0, 0xda, 0xfd, 12));   // kind 1: delay 0, -5.50, max 12
    Map<?, ?> first = syncData(0);
    assertEquals("23.45", first.get("temperature"));
    // recordKeySync is the packet's own key.
    assertEquals(481, first.get("recordKeySync"));
    // GwEp is the phone's time in seconds, within 5 s of now.
    assertEquals(System.currentTimeMillis() / 1000, (long) first.get("GwEp"), 5);
    assertEquals(expectedTime(first, 6400, 30), first.get("timeStamp"));
    // 0xfdda read as a signed 16-bit value is -550, i.e. -5.50, reported without its trailing
    // zero.
    assertEquals("-5.5", syncData(1).get("temperature"));
    assertEquals(expectedTime(syncData(1), 6100, 0), syncData(1).get("timeStamp"));

    endOfData();
    assertEquals("All Data Synced", tagStatus().get(tagStatus().size() - 1));
    // After the end marker the link to the tag is closed, not only disconnected.
    assertTrue(shadowOf(tag.gatt()).isClosed());
  }

  @Test
  public void acTagPacketsAreParsedFromTheirEnd() {
    connectAndAdvertise(0xac, 500);
    acceptAndWaitForStartKey();
    // These are the same readings as in the a8 test, but each field starts with its length byte.
    tag.notify(packet(6400, 481, 6, 7, 30, 0, 0x29, 0x09));        // length 6, kind 7: delay 30, 23.45
    tag.notify(packet(6100, 480, 7, 1, 0, 0, 0xda, 0xfd, 12));     // length 7, kind 1: delay 0, -5.50
    Map<?, ?> first = syncData(0);
    // ac sync_data uses other keys: NdId, parsedTemp and expectedTimeStamp.
    assertEquals("AA:BB:CC:DD:EE:01", first.get("NdId"));
    assertEquals("23.45", first.get("parsedTemp"));
    assertEquals(481, first.get("recordKeySync"));
    assertEquals(expectedTime(first, 6400, 30), first.get("expectedTimeStamp"));
    assertEquals("-5.5", syncData(1).get("parsedTemp"));
    assertEquals(480, syncData(1).get("recordKeySync"));
  }

  @Test
  public void droppedSyncReportsProgressAndResumesAfterTheLastPacket() {
    connectAndAdvertise(0xa8, 500);
    acceptAndWaitForStartKey();
    tag.notify(packet(6400, 481, 0x75, 30, 0, 0x29, 0x09));
    tag.dropConnection();
    Map<?, ?> progress = (Map<?, ?>) dart.argumentsOf("ble_channel", "updateTaglogData").get(0);
    assertEquals("AA:BB:CC:DD:EE:01", progress.get("deviceId"));
    // Progress reports 480, one below the last packet key 481, with the same time as that packet's
    // NdTs.
    assertEquals(480, progress.get("recordKey"));
    assertEquals(syncData(0).get("NdTs"), progress.get("unixTimestamp"));
    assertEquals(1, progress.get("tagUploadFlag"));
    assertEquals(Arrays.asList("insertSyncDataDb"), dart.argumentsOf("ble_channel", "tagDisconnected"));
    assertEquals("Retrying Connection", tagStatus().get(tagStatus().size() - 1));

    // A newer advert with newest key 510 does not move the start: after a second the app again
    // writes 481, one above the reported 480.
    tag.advertise(SimulatedTag.advert(0xa8, 510, 7000));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertArrayEquals(new byte[] {(byte) 0xe1, 0x01}, tag.lastWritten());
  }

  @Test
  public void watchdogDisconnectsWhenPacketsStop() {
    connectAndAdvertise(0xa8, 500);
    acceptAndWaitForStartKey();
    tag.notify(packet(6400, 481, 0x75, 30, 0, 0x29, 0x09));
    // Ten seconds without a packet make the watchdog disconnect the link and report progress.
    pass(10);
    assertTrue(!shadowOf(tag.gatt()).isConnected());
    assertEquals(480, ((Map<?, ?>) dart.argumentsOf("ble_channel", "updateTaglogData").get(0)).get("recordKey"));
  }

  @Test
  public void quickReconnectWhilePacketsFlowKeepsOneWatchdog() {
    connectAndAdvertise(0xa8, 500);
    acceptAndWaitForStartKey();                  // the first link's watchdog looks at 5 s
    tag.notify(packet(6400, 481, 0x75, 30, 0, 0x29, 0x09));
    tag.dropConnection();
    tag.advertise(SimulatedTag.advert(0xa8, 500, 7000));
    pass(2);                                     // the new link's watchdog looks at 6 s, 11 s
    pass(3);
    // Packets arrive at 3 s intervals after the reconnect, and the link must still be connected 4
    // s after the last one.
    tag.notify(packet(6300, 480, 0x75, 30, 0, 0x29, 0x09));
    pass(3);
    tag.notify(packet(6200, 479, 0x75, 30, 0, 0x29, 0x09));
    pass(4);
    assertTrue(shadowOf(tag.gatt()).isConnected());
  }

  @Test
  public void laterRequestConnectsFromItsOwnOffsetAndItsStallIsAFailure() {
    connectAndAdvertise(0xa8, 500);
    acceptAndWaitForStartKey();
    tag.notify(packet(6400, 481, 0x75, 30, 0, 0x29, 0x09));   // after the end time: range reached
    endOfData();

    connectAndAdvertise(0xa8, 600);
    acceptAndWaitForStartKey();
    assertArrayEquals(new byte[] {0x45, 0x02}, tag.lastWritten());   // 600 - 20 + 1 = 581
    // With no packet for 130 s after the start key, the last status is a failure.
    pass(130);
    assertEquals("Failed to Connect to Tag", tagStatus().get(tagStatus().size() - 1));
  }

  @Test
  public void noConnectionWithinAMinuteFailsAndALaterRequestConnects() {
    Map<String, Object> request = new HashMap<>();
    request.put("macID", "AA:BB:CC:DD:EE:01");
    // No endTime and a start key of 0; no advert follows, so nothing connects.
    request.put("recKeyToStartSyncFrom", 0);
    dart.call("CONNECT_TO_THIS_TAG", request);
    ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
    // Nothing is reported in the first 59 s; the failure comes at 60 s.
    assertTrue(tagStatus().isEmpty());
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(Arrays.asList("Failed to Connect to Tag"), tagStatus());

    connectAndAdvertise(0xa8, 500);
    assertEquals("Close By", tagStatus().get(1));
    // Only one BluetoothGatt exists for the tag, so the failed request opened none.
    assertEquals(1, shadowOf(tag.device).getBluetoothGatts().size());
  }
}
