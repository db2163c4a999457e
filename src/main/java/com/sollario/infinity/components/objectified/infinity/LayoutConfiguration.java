package com.sollario.infinity.components.objectified.infinity;

/**
 * Layout of a view for one orientation, in template units.
 */
public class LayoutConfiguration {
	public Position position;

	public static class Position {
		public int x;
		public int y;
		public int width;
		public int height;
	}

}
