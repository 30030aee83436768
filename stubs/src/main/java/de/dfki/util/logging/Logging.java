/*
 * Replacement (stand-in) for the outside class de.dfki.util.logging.Logging, written for this
 * project. It hands the lines printed on the stream on to a java.util.logging.Logger.
 */
package de.dfki.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Logging
{
	private Logging()
	{
	}

	/**
	 * Gives a PrintStream that logs each line printed on it to logger at level; flush and close log
	 * what is left of an unfinished line.
	 */
	public static PrintStream getLoggingStream(final Logger logger, final Level level, String encoding)
	{
		final Charset charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
		OutputStream out = new OutputStream()
		{
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public synchronized void write(int b)
			{
				if (b == '\n')
				{
					logLine();
				}
				else
				{
					line.write(b);
				}
			}

			@Override
			public synchronized void flush()
			{
				if (line.size() > 0)
				{
					logLine();
				}
			}

			@Override
			public void close()
			{
				flush();
			}

			private void logLine()
			{
				String text = new String(line.toByteArray(), charset);
				line.reset();
				logger.log(level, text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
			}
		};
		return new PrintStream(out, false, charset);
	}
}
