/*
 * Downloads one URL over HTTP on its own worker thread, driven by polling. getContentSize and
 * download each store a command and notify the worker waiting in run; the worker runs the matching
 * Downloader step and leaves the result in contentSize or content for later polls, while
 * getReceiveSize reports progress. Status fields use -3 for not yet requested and -2 for in
 * progress. close posts the stop command and joins the worker.
 */
package engine6.adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;

public final class AdaDownloader implements Runnable
{
	public class Downloader
	{
		public String url;
		public HttpURLConnection connection;
		public InputStream stream;
		public int contentLength;
		public int receivedLength;

		public Downloader(String url)
		{
			this.url = url;
		}

		/**
		 * Disconnects and closes the stream, keeping it from being closed twice.
		 */
		public void cancel()
		{
			if (this.connection != null)
				this.connection.disconnect();
			//Close stream
			if (this.stream != null)
			{
				try
				{
					this.stream.close();
				}
				catch (Exception ex)
				{}
				this.stream = null;
			}
		}

		/**
		 * Reads until contentLength bytes arrive or the stream ends; returns null after any
		 * exception, and an empty array when contentLength is 0.
		 */
		public byte[] download(int offset, int requestSize)
		{
			try
			{
				//Read connection
				this.stream = this.connection.getInputStream();
				this.receivedLength = 0;
				// The buffer starts at the content length capped at 2 MB and doubles up to it,
				// e.g. 5 MB goes 2, 4, 5 MB.
				byte[] buffer = new byte[Math.min(this.contentLength, 2048 * 1024)];
				while (this.receivedLength < this.contentLength)
				{
					//Grow buffer as data arrives, up to the announced length
					if (this.receivedLength == buffer.length)
						buffer = Arrays.copyOf(buffer,
							(int)Math.min(this.contentLength, buffer.length * 2L));
					int rSize = this.stream.read(buffer, this.receivedLength, 
						buffer.length - this.receivedLength);
					// On early end of stream the buffer is cut to the bytes received, and
					// receivedLength is raised to contentLength to leave the loop.
					if (rSize < 0)
					{
						buffer = Arrays.copyOf(buffer, this.receivedLength);
						System.out.println("rSize=" + this.receivedLength);
						this.receivedLength = this.contentLength;
					}
					else
						this.receivedLength += rSize;
				}
				return buffer;
			}
			catch (Exception ex)
			{
				//Disconnect connection
				if (this.connection != null)
					this.connection.disconnect();
			}
			finally
			{
				//Close stream
				if (this.stream != null)
				{
					try
					{
						this.stream.close();
					}
					catch (Exception ex)
					{}
					this.stream = null;
				}
			}
			return null;
		}

		/**
		 * Opens the connection, through the proxy when one was found, and reads the announced
		 * length; an unknown length becomes 2 MB and a failure returns -1.
		 */
		public int getContentSize()
		{
			try
			{
				if (proxy != null)
					this.connection = (HttpURLConnection)new URL(this.url).
						openConnection(proxy);
				else
					this.connection = (HttpURLConnection)new URL(this.url).
						openConnection();
				this.connection.setConnectTimeout(10000);
				this.connection.setReadTimeout(10000);
				this.connection.setUseCaches(false);

				//Get content size
				this.contentLength = this.connection.getContentLength();
				if (this.contentLength == -1)
				{
					this.contentLength = 2048 * 1024;
				}
			}
			catch (Exception ex)
			{
				if (this.connection != null)
					this.connection.disconnect();
				return -1;
			}

			return this.contentLength;
		}

		public int getReceiveSize()
		{
			return this.receivedLength;
		}
	}

	/**
	 * -3 means not yet requested and -2 means the worker is busy; later values come from the
	 * worker.
	 */
	public int contentSize = -3;
	public int receiveSize = -3;
	public Downloader downloader;
	public Proxy proxy;
	public Thread worker;
	public boolean running = true;

	public int command;
	public int offset;
	public int requestSize;
	public byte[] content;

	/**
	 * Starts the worker immediately; it waits in run until a command is posted.
	 */
	public AdaDownloader(String url)
	{
		this.downloader = new Downloader(url);
		HttpURLConnection.setFollowRedirects(true);
		detectProxy();
		this.worker = new Thread(this);
		this.worker.start();
	}

	public void close()
	{
		// The worker, woken by the interrupt, reads command 3, cancels the download and returns,
		// which lets join finish.
		this.command = 3;
		this.running = false;
		try
		{
			this.worker.interrupt();
			this.worker.join();
		}
		catch (Exception ex)
		{}
	}

	public void download(int offset, int requestSize)
	{
		// Ignored while a download is marked busy; getReceiveSize overwrites that mark with the
		// received byte count.
		if (this.receiveSize != -2)
		{
			this.command = 2;
			this.content = null;
			this.receiveSize = -2;
			this.requestSize = requestSize;

			//Start downloader
			synchronized (this)
			{
				notify();
			}
		}
	}

	public byte[] getContent()
	{
		return this.content;
	}

	public int getContentSize()
	{
		// Only the first call starts the request and returns -2; later calls return -2 until the
		// worker stores the size or -1.
		if (this.contentSize == -3)
		{
			this.command = 1;
			this.contentSize = -2;

			//Start downloader
			synchronized (this)
			{
				notify();
			}
		}

		return this.contentSize;
	}

	public int getReceiveSize()
	{
		this.receiveSize = this.downloader.getReceiveSize();
		return this.receiveSize;
	}

	public void run()
	{
		while (this.running)
		{
			//Wait for the next command, unless one is already pending
			int command;
			synchronized (this)
			{
				try
				{
					// A command posted before the worker reaches this point is taken without
					// waiting.
					while (this.command == 0)
						wait();
				}
				catch (Exception ex)
				{
				}
				command = this.command;
				this.command = 0;
			}

			switch (command)
			{
				case 1: this.contentSize = this.downloader.getContentSize(); break;
				case 2: 
					this.content = this.downloader.download(this.offset, this.requestSize);
					break;
				// Any value other than 1 or 2, including 0 after an interrupt, cancels and ends
				// the thread.
				default: this.downloader.cancel(); return;
			}
		}
	}
	
	public final void detectProxy()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)
			AdaResource.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Only an available mobile network is checked for a system proxy; otherwise proxy stays
		// null and connections go direct.
		if (networkInfo == null || !networkInfo.isAvailable() ||
				networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)
			return;

		String proxyHost = android.net.Proxy.getDefaultHost();
		int proxyPort = android.net.Proxy.getDefaultPort();
		if (proxyHost != null)
		{
			InetSocketAddress socketAddress = new InetSocketAddress(proxyHost, proxyPort);
			this.proxy = new Proxy(Proxy.Type.HTTP, socketAddress);
		}
	}
}
