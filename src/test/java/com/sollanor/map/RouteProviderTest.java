/*
 * Feeds `RouteProvider.getRoute` hand-written JSON directions replies as UTF-8 byte streams and
 * checks the Route it builds. For a one-leg, two-step reply it checks the length, end address,
 * points and segments. For a null stream, an empty route list or text that is not JSON it expects
 * null.
 */
package com.sollanor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class RouteProviderTest {

	private static InputStream stream(String s) throws Exception {
		return new ByteArrayInputStream(s.getBytes("UTF-8"));
	}

	@Test
	public void twoStepReplyGivesLengthEndNameAndPoints() throws Exception {
		String reply = "{\"routes\":[{\"summary\":\"Main St\",\"copyrights\":\"c\",\"warnings\":[],"
				+ "\"overview_polyline\":{\"points\":\"abc\"},\"legs\":[{\"start_address\":\"1 Main St, Town\","
				+ "\"end_address\":\"9 High St, Town\",\"distance\":{\"value\":1234},\"steps\":["
				+ "{\"start_location\":{\"lat\":-27.5,\"lng\":153.0},\"end_location\":{\"lat\":-27.501,\"lng\":153.0},"
				+ "\"distance\":{\"value\":111},\"html_instructions\":\"Head south\"},"
				+ "{\"start_location\":{\"lat\":-27.501,\"lng\":153.0},\"end_location\":{\"lat\":-27.501,\"lng\":153.01},"
				+ "\"distance\":{\"value\":1123},\"html_instructions\":\"Turn left\"}]}]}],\"status\":\"OK\"}";

		Route route = RouteProvider.getRoute(stream(reply));

		// 1234 is both the leg's distance value and the step sum 111 + 1123.
		assertEquals(1234, route.getLength());
		assertEquals("9 High St, Town", route.getEndName());
		// Three points match the distinct corners of the two steps: start, shared corner and end.
		assertEquals(3, route.getPoints().size());
		// Degrees become microdegrees: -27.5 × 1E6 = -27500000, and 153.01 gives 153010000.
		assertEquals(-27500000, route.getPoints().get(0).getLatitudeE6());
		assertEquals(153010000, route.getPoints().get(2).getLongitudeE6());
		assertEquals(2, route.getSegments().size());
	}

	@Test
	public void nullStreamAndUnreadableReplyGiveNull() throws Exception {
		assertNull(RouteProvider.getRoute(null));
		assertNull(RouteProvider.getRoute(stream("{\"routes\":[],\"status\":\"ZERO_RESULTS\"}")));
		assertNull(RouteProvider.getRoute(stream("<html>not json</html>")));
	}
}
