/*
 * Stand-in for the zip signer library's ProgressEvent (not served by a registry): the members
 * that StatusBarCalendarActivity.threadGo calls.
 */
package kellinwood.security.zipsigner;

public class ProgressEvent {
	private final int percentDone;

	ProgressEvent(int percentDone) {
		this.percentDone = percentDone;
	}

	public int getPercentDone() {
		return percentDone;
	}
}
