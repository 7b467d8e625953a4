// Stand-in for the publisher's SDK bridge; it does nothing. Not part of MicroEmulator.
package me.gall.verdandi;

public final class APIBridge {

	public static void a() {
	}
}
