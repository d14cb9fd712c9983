package com.sollanor.map;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the first route of a Directions JSON reply. Returns null when the stream fails or the
 * reply has no route.
 */
public class JsonRouteParser implements IParser {

	public Route parse(InputStream stream) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at end of stream.
			for (int n; (n = stream.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			stream.close();

			JSONObject json = new JSONObject(out.toString("UTF-8")).getJSONArray("routes").getJSONObject(0);
			Route route = new Route();
			route.setName(json.optString("summary"));
			route.setCopyright(json.optString("copyrights"));
			JSONArray warnings = json.optJSONArray("warnings");
			if (warnings != null && warnings.length() > 0) {
				route.setWarning(warnings.getString(0));
			}
			route.setPolyline(json.getJSONObject("overview_polyline").getString("points"));

			JSONObject leg = json.getJSONArray("legs").getJSONObject(0);
			route.setStartName(leg.getString("start_address"));
			route.setEndName(leg.getString("end_address"));
			route.setLength(leg.getJSONObject("distance").getInt("value"));

			JSONArray steps = leg.getJSONArray("steps");
			// The first step also adds its start point, so n steps give n + 1 points; for example
			// 3 steps give 4.
			for (int i = 0; i < steps.length(); i++) {
				JSONObject step = steps.getJSONObject(i);
				GeoPoint start = toGeoPoint(step.getJSONObject("start_location"));
				if (i == 0) {
					route.addPoint(start);
				}
				route.addPoint(toGeoPoint(step.getJSONObject("end_location")));
				route.addSegment(new Segment(start, step.optString("html_instructions"),
						step.getJSONObject("distance").getInt("value")));
			}
			return route;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static GeoPoint toGeoPoint(JSONObject location) throws JSONException {
		// Degrees become integer microdegrees, truncated toward zero; for example 1.5 becomes
		// 1500000.
		return new GeoPoint((int) (location.getDouble("lat") * 1E6), (int) (location.getDouble("lng") * 1E6));
	}
}
