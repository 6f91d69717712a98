/*
 * Holds one immutable log record and formats it as a single line. The public constructor stamps
 * the calling thread's name, and the protected one turns null strings into empty ones, so toString
 * never meets null text.
 */
package unnamed;

/**
 * 日志记录
 */
public class LogEntry {
	public final String source;
	public final long timeMs;
	public final String tag;
	public final String message;
	public final int line;
	public final String detail;
	public final String threadName;

	public LogEntry(String source, int line, long timeMs, String tag,
			String message, String detail) {
		this(source, line, timeMs, tag, message, detail, Thread
				.currentThread().getName());
	}

	protected LogEntry(String source, int line, long timeMs,
			String tag, String message, String detail, String threadName) {
		if (source == null) {
			source = "";
		}
		if (tag == null) {
			tag = "";
		}
		if (message == null) {
			message = "";
		}
		if (detail == null) {
			detail = "";
		}
		if (threadName == null) {
			threadName = Thread.currentThread().toString();
		}

		this.source = source;
		this.line = line;
		this.timeMs = timeMs;
		this.tag = tag;
		this.message = message;
		this.detail = detail;
		this.threadName = threadName;
	}

	/**
	 * Output looks like "[tag] {thread} <time ms> source (line): message/detail", with the slash
	 * part added only when detail is non-empty.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(tag).append("] ");
		sb.append("{").append(threadName).append("} ");
		sb.append("<").append(timeMs).append(" ms> ");
		sb.append(source).append(" (").append(line).append("): ");
		sb.append(message);
		if (detail.length() > 0) {
			sb.append("/").append(detail);
		}
		return sb.toString();
	}
}
