package com.sollario.infinity.components.objectified.infinity;

import java.util.HashMap;

/**
 * Layout of a view for one orientation, in template units.
 */
public class LayoutConfiguration {
	public Position position;

	public HashMap<String, State> states = new HashMap<String, State>(); //State name -> state in this orientation

	public static class Position {
		public int x;
		public int y;
		public int width;
		public int height;
	}

}
