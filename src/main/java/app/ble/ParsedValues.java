/*
 * Public, mutable holder for one parsed sensor summary; its boxed fields may be null.
 */
package app.ble;

public class ParsedValues {
    public String type;
    public Long startTime;
    public Long endTime;
    public Integer minValue;
    public Integer maxValue;
    public Long duration;
    public Integer count;
    public String value;

}
