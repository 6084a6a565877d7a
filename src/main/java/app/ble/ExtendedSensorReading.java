package app.ble;

/**
 * An extended reading: a min value in hundredths of a degree, which is the temperature, and a max
 * value byte.
 */
public class ExtendedSensorReading extends SensorReading {
    private String maxValue;

    public void setMinValue(String minValue) { setValue(minValue); }
    public void setMaxValue(String maxValue) { this.maxValue = maxValue; }
}
