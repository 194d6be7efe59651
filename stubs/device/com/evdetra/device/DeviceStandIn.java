/*
 * Stand-in for the handheld device, a host that is not rebuilt here. It knows no protocol and
 * computes nothing: it answers only what a test or the example scripts, sends what it is told to
 * send by itself, and records every byte written to it. Hex may be written with spaces.
 */
package com.evdetra.device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceStandIn
{
	// The SDK holds the InputStream's monitor while it polls, so the streams lock this instead.
	private final Object lock = new Object();
	private final Timer timer = new Timer(true);
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private final List<Answer> answers = new ArrayList<>();
	private byte[] readable = new byte[0];

	private final OutputStream output = new OutputStream()
	{
		@Override
		public void write(int b)
		{
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len)
		{
			byte[] command = Arrays.copyOfRange(b, off, off + len);
			Answer answer = null;

			synchronized (lock)
			{
				written.write(command, 0, command.length);

				for (int i = 0; i < answers.size(); i++)
				{
					byte[] prefix = answers.get(i).command;

					if (command.length >= prefix.length && Arrays.equals(prefix, Arrays.copyOf(command, prefix.length)))
					{
						answer = answers.remove(i);
						break;
					}
				}
			}

			if (answer != null)
			{
				arriveAfter(answer.reply, answer.delayMs);
			}
		}
	};

	private final InputStream input = new InputStream()
	{
		@Override
		public int available()
		{
			synchronized (lock)
			{
				return readable.length;
			}
		}

		/** Waits for a byte, as a socket does. */
		@Override
		public int read() throws InterruptedIOException
		{
			synchronized (lock)
			{
				while (readable.length == 0)
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException e)
					{
						throw new InterruptedIOException();
					}
				}

				int b = readable[0] & 0xFF;
				readable = Arrays.copyOfRange(readable, 1, readable.length);
				return b;
			}
		}

		/** Returns what is there, without waiting for more. */
		@Override
		public int read(byte[] b, int off, int len)
		{
			synchronized (lock)
			{
				int count = Math.min(len, readable.length);
				System.arraycopy(readable, 0, b, off, count);
				readable = Arrays.copyOfRange(readable, count, readable.length);
				return count;
			}
		}
	};

	public OutputStream getOutputStream()
	{
		return output;
	}

	public InputStream getInputStream()
	{
		return input;
	}

	/** The next write that starts with command makes reply readable at once. */
	public DeviceStandIn answer(String commandHex, String replyHex)
	{
		return answer(commandHex, replyHex, 0);
	}

	/** The next write that starts with command makes reply readable delayMs later. */
	public DeviceStandIn answer(String commandHex, String replyHex, long delayMs)
	{
		synchronized (lock)
		{
			answers.add(new Answer(bytes(commandHex), bytes(replyHex), delayMs));
		}
		return this;
	}

	/** The device sends these bytes by itself, delayMs from now. */
	public DeviceStandIn sendLater(String hex, long delayMs)
	{
		arriveAfter(bytes(hex), delayMs);
		return this;
	}

	/** Every byte written so far. */
	public byte[] written()
	{
		synchronized (lock)
		{
			return written.toByteArray();
		}
	}

	private void arriveAfter(byte[] data, long delayMs)
	{
		if (delayMs <= 0)
		{
			arrive(data);
			return;
		}

		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				arrive(data);
			}
		}, delayMs);
	}

	private void arrive(byte[] data)
	{
		synchronized (lock)
		{
			byte[] joined = Arrays.copyOf(readable, readable.length + data.length);
			System.arraycopy(data, 0, joined, readable.length, data.length);
			readable = joined;
			lock.notifyAll();
		}
	}

	private record Answer(byte[] command, byte[] reply, long delayMs)
	{
	}

	private static byte[] bytes(String hex)
	{
		return HexFormat.of().parseHex(hex.replace(" ", ""));
	}
}
