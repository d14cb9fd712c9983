package com.sollanor.map;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class Route {

    /**
     * Final, and getPoints hands it out as-is, so any change a caller makes to that list changes
     * the route.
     */
    private final List<GeoPoint> points = new ArrayList<GeoPoint>();
    private String name;
    private String country;
    private String warning;
    private String copyright;
    private String start_name,end_name;
    private String polyline;
    private int length;
    private List<Segment> segments = new ArrayList<Segment>();

    public void addPoint(GeoPoint p) {
        points.add(p);
    }

    /**
     * Appends after the existing points in the given order; the parameter shadows the field, hence
     * this.points.
     */
    public void addPoints(List<GeoPoint> points) {
        this.points.addAll(points);
    }

    public List<GeoPoint> getPoints() {
        return points;
    }

    public void addSegment(Segment s) {
        segments.add(s);
    }

    /**
     * Returns the live list, like getPoints.
     */
    public List<Segment> getSegments() {
        return segments;
    }

    public void setName(String str) {
        name = str;
    }

    public String getName() {
        return name;
    }
    public void setStartName(String start_name) {
        this.start_name = start_name;
    }

    public String getStartName() {
        return start_name;
    }
    
    public void setEndName(String end_name) {
        this.end_name = end_name;
    }

    public String getEndName() {
        return end_name;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getCopyright() {
        return copyright;
    }

    /**
     * Stored as given; no unit is fixed here.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public String getWarning() {
        return warning;
    }

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPolyline() {
		return polyline;
	}

	public void setPolyline(String polyline) {
		this.polyline = polyline;
	}
}
