/*
 * Stand-in for the zip signer library's ZipSigner (not served by a registry): the members that
 * StatusBarCalendarActivity.threadGo calls. signZip writes a jar-signed copy (META-INF manifest,
 * signature file and signature block) through the JDK's own jar signer, with the test key kept
 * beside this file (testkey.p12) for the key mode "auto-testkey".
 */
package kellinwood.security.zipsigner;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

public class ZipSigner {
	private static final char[] PASSWORD = "android".toCharArray();

	private final List<ProgressListener> listeners = new ArrayList<ProgressListener>();
	private String keymode;

	public void addProgressListener(ProgressListener listener) {
		listeners.add(listener);
	}

	public void setKeymode(String keymode) {
		this.keymode = keymode;
	}

	public void signZip(String inputZipFilename, String outputZipFilename) throws Exception {
		if (!"auto-testkey".equals(keymode)) throw new IllegalStateException("no key for key mode " + keymode);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = ZipSigner.class.getResourceAsStream("testkey.p12")) {
			keyStore.load(in, PASSWORD);
		}
		KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) keyStore.getEntry("testkey",
				new KeyStore.PasswordProtection(PASSWORD));
		try (ZipFile zip = new ZipFile(inputZipFilename);
				OutputStream out = new FileOutputStream(outputZipFilename)) {
			final int total = zip.size();
			JarSigner signer = new JarSigner.Builder(key).signerName("CERT")
					.eventHandler(new BiConsumer<String, String>() {
						int done = 0;

						public void accept(String action, String entry) {
							ProgressEvent event = new ProgressEvent(Math.min(100, ++done * 100 / total));
							for (ProgressListener listener : listeners) listener.onProgress(event);
						}
					}).build();
			signer.sign(zip, out);
		}
	}
}
