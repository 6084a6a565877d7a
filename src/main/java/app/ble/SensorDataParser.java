/*
 * Decodes one reading from the tail of a byte record held with the tag id. The last two bytes are
 * a big-endian signed 16-bit time offset added to startTime. The two bytes before them are a
 * signed 16-bit value in hundredths. parseExtendedReading reads the same layout, takes that value
 * as the minimum and takes the single byte before it as an unscaled maximum. Both return null on
 * any exception, such as a byteLength below 4 or 5 or beyond the array length.
 */
package app.ble;

import java.util.Arrays;
import java.util.HashMap;

import com.google.common.primitives.Shorts;
import com.cyvitix.ble_plugin.BleUtils;

public class SensorDataParser {

    private byte[] data;
    private HashMap<String, ParsedValues> sensors;
    private String tagId;

    public SensorDataParser(byte[] data, HashMap<String, ParsedValues> sensors, String tagId) {
        this.data = data;
        this.sensors = sensors;
        this.tagId = tagId;
    }

    public SensorReading parseReading(int byteLength, long startTime, long interval) {
        SensorReading reading = new SensorReading();
        try {
            int len = byteLength;
            // Guava's Shorts.fromByteArray is big-endian. For example, bytes 0x00 0x3C give 60,
            // which is added to startTime before formatting.
            float timeDelay = Shorts.fromByteArray(Arrays.copyOfRange(data, len - 2, len));
            // len − 5 + 1 = len − 4, so this takes bytes len−4 and len−3. For example, 0x09 0xC4 =
            // 2500 gives 25.0 after the division below.
            float value = Shorts.fromByteArray(Arrays.copyOfRange(data, len - 5 + 1, len - 2));
            value = value / 100.0f;
            reading.setTagId(tagId);
            reading.setValue(Float.toString(value));
            reading.setTime(BleUtils.formatEpochSeconds(startTime + (long) timeDelay));
            reading.setDuration(interval);
        } catch (Exception ex) {
            // Any failure yields null, never a partly filled reading.
            return null;
        }
        return reading;
    }

    public ExtendedSensorReading parseExtendedReading(int byteLength, long startTime, long interval) {
        ExtendedSensorReading reading = new ExtendedSensorReading();
        try {
            int len = byteLength;
            float timeDelay = Shorts.fromByteArray(Arrays.copyOfRange(data, len - 2, len));
            float minVal = Shorts.fromByteArray(Arrays.copyOfRange(data, len - 5 + 1, len - 2));
            minVal = minVal / 100.0f;
            // One signed byte with no /100 scaling, so the maximum ranges from −128 to 127.
            // byteLength must be at least 5 here.
            float maxVal = data[len - 5];
            reading.setTagId(tagId);
            reading.setMinValue(Float.toString(minVal));
            reading.setMaxValue(Float.toString(maxVal));
            reading.setTime(BleUtils.formatEpochSeconds(startTime + (long) timeDelay));
            reading.setDuration(interval);
        } catch (Exception ex) {
            return null;
        }
        return reading;
    }
}
