package app.ble;

/**
 * One reading parsed from a tag's sync packet: the value in degrees as text and its UTC time.
 */
public class SensorReading {
    private String tagId;
    private String value;
    private String time;
    private long duration;

    public void setTagId(String tagId) { this.tagId = tagId; }
    public void setValue(String value) { this.value = value; }
    public void setTime(String time) { this.time = time; }
    public void setDuration(long duration) { this.duration = duration; }

    public String getTemperature() { return value; }
    public String getTimestamp() { return time; }
}
