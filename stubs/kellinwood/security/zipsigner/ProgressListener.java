/*
 * Stand-in for the zip signer library's ProgressListener (not served by a registry): the members
 * that StatusBarCalendarActivity.threadGo calls.
 */
package kellinwood.security.zipsigner;

public interface ProgressListener {
	void onProgress(ProgressEvent event);
}
