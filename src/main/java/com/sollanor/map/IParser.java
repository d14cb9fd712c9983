/*
 * Builds a Route from the content of an input stream.
 */
package com.sollanor.map;

import java.io.InputStream;

public interface IParser {

	  Route parse(InputStream stream);
}
