package com.norsano.livecams;

/**
 * One forecast day. Values are stored in fixed units, and WeatherActivity converts them for
 * display.
 */
public class Weather {
    public int precipitation = 0;
    public String date = ""; //format: yyyy-MM-dd
    public int temp_min = 0; //minimum temperature for this date (Celsius)
    public int temp_max = 0; //maximum temperature for this date (Celsius)
    public int wind_speed = 0; //in km/h
    public int wind_direction = 0; //in degrees
    public String icon = "";
    public String descr = "";
}
