package net.za.pwnconsulting.dblayer;

/**
 * This is a very simple entry point to the DBLayer.  If you run this entry
 * point, you will get some information about DBLayer.
 *
 */
public class DBLayerMain {
	/**
	 * Arguments are ignored; this only prints a version banner.
	 */
	public static void main( String[] args ) {
		System.out.println( "DBLayer v2.3.51. Copyright (c) 2003, 2008 Example Corp." );
	}
}
