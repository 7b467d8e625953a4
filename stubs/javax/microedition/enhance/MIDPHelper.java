// Stand-in for the resource helper of the game's original handset platform; not part of MIDP or MicroEmulator.
package javax.microedition.enhance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MIDPHelper {

	/** Finds name on the game's class path (whatever class is passed); null when missing. The stream is fully buffered. */
	public static InputStream getResourceAsStream(Class c, String name) {
		InputStream in = MIDPHelper.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return new ByteArrayInputStream(out.toByteArray());
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
