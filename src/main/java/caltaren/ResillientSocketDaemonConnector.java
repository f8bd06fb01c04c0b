/*
 * Connects over TCP to a daemon on localhost at daemonPort, registers one app name with it, sends
 * topology requests and exchanges packets built and parsed by ResillientDaemonPacket. The
 * constructor opens the channel, and register must succeed before write or read, which otherwise
 * throw. read collects an 8-byte little-endian length and then that many payload bytes, joins them
 * in recvBuf for parsing, and stamps the registered app on the result. close shuts the channel and
 * clears the registered flag.
 */
package caltaren;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ResillientSocketDaemonConnector {
	public static Logger logger = Logger.getLogger(ResillientSocketDaemonConnector.class);

	private String DaemonGUIDAddr="";
	public static int daemonPort = 19999;
	public ResillientSocketAddressGUID getDaemonGUIDAddr() {
		return daemonAddr;
	}

	public ResillientSocketAddressGUID daemonAddr; 
	private SocketChannel sc;
	
	public static final int bufCapacity=64231;
	
	private ByteBuffer recvBuf;
	private boolean isRegistered;
	
	private String app;
	
	public static int socket_read_count=0;
	public static int socket_write_count = 0;
	
	public ResillientSocketDaemonConnector (String localguid) throws IOException
	{
		DaemonGUIDAddr=localguid;
		daemonAddr = new ResillientSocketAddressGUID(DaemonGUIDAddr,"");
		// This local shadows the field, so the field keeps the GUID address while this one is only
		// used to open the channel.
		InetSocketAddress daemonAddr = new InetSocketAddress("localhost",daemonPort);
		sc = SocketChannel.open(daemonAddr);
		
		recvBuf = ByteBuffer.allocate(bufCapacity);
		recvBuf.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	public boolean register(String app) throws IOException
	{
		// A second call returns false without sending anything.
		if (isRegistered) return false;
		
		ResillientDaemonPacket pkt = ResillientDaemonPacket.registerPacket(app, getDaemonGUIDAddr());
		int r=0;
		ByteBuffer toWrite = pkt.toBuffer();
		
		synchronized(sc) {
			while (toWrite.hasRemaining()) r += sc.write(toWrite);
			logger.log(Level.ALL, "socket write for register packet for app : "+app+" "+r);
		}
		
		if (r>0)
		{
			isRegistered = true;
			this.app=app;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	public boolean sendTopologyRequest (String app, ResillientSocketAddressGUID addr) throws IOException
	{
		ResillientDaemonPacket pkt = ResillientDaemonPacket.topologyPacket(app, addr);
		int r=0;
		ByteBuffer toWrite = pkt.toBuffer();
		synchronized(sc) {
		while (toWrite.hasRemaining()) r += sc.write(toWrite);
		}
		if (r>0)
		{
			logger.log(Level.ALL, "Topology request sent.");
			return true;
		}
		else
		{
			return false;
		}
		
	}
	
	public int write (ByteBuffer src) throws IOException
	{
		if (!isRegistered) throw new IOException("daemon is not connected yet");
		
		int r=-1;
		if (sc.isOpen()&&sc.isConnected())
			r=sc.write(src);
		// Resets src to position 0 so the caller can reuse the same buffer.
		src.rewind();
		logger.log(Level.ALL, "xxx socket write "+r+ socket_write_count);
		socket_write_count++;
		return r;

		
	}
	public ResillientDaemonPacket read() throws IOException
	{
		if (!isRegistered) throw new IOException("daemon is not connected yet");
		
		if (sc.isOpen()&&sc.isConnected())
		{
			long size_of_recv=0;
			// each message starts with an 8-byte little-endian length
			ByteBuffer size = ByteBuffer.allocate(8);
			size.order(ByteOrder.LITTLE_ENDIAN);
			
			
			int r=0;

			size.clear();
			int received=0;
			// Loops until all 8 length bytes arrive; a read of -1 means the daemon ended the
			// stream.
			do {
				r = sc.read(size);
				if (r < 0) throw new IOException("daemon closed the connection");
				if (r > 0) received+=r;
			} while (size.position()<8);
			size.flip();
			
			size_of_recv = size.getLong();
			// The bound keeps prefix plus payload within recvBuf; a length of 100 allocates 100
			// bytes here and puts 108 bytes into recvBuf.
			if (size_of_recv < 0 || size_of_recv > bufCapacity - 8)
				throw new IOException("invalid message length from daemon: " + size_of_recv);
			size.rewind();
			ByteBuffer recv = ByteBuffer.allocate((int)size_of_recv);
			recv.order(ByteOrder.LITTLE_ENDIAN);
			
			
			recv.clear();
			received=0;
			do {	
				r = sc.read(recv);
				if (r < 0) throw new IOException("daemon closed the connection");
				if (r > 0) received+=r;
			} while (recv.position()<size_of_recv);
			
			recv.flip();
		
			logger.log(Level.ALL, "xxx socket read: "+(8+recv.limit())+" "+socket_read_count);
			socket_read_count++;
			recvBuf.clear();
			
			// reassemble length prefix and payload for the packet parser
			for (int i=0; i<size.limit();i++) recvBuf.put(size.get(i));
			for (int i=0; i<recv.limit();i++) recvBuf.put(recv.get(i));
			
			ResillientDaemonPacket pkt = ResillientDaemonPacket.parseFromDaemonBuffer(recvBuf);
			
			
			recvBuf.clear();
			
			// Packets get the app name given to register.
			pkt.getAddr().appId = app;
			return pkt;	
		}
		// Returned when the channel is closed or not connected.
		return null;
	}
	
	public void close() throws IOException
	{
		sc.close();
		isRegistered=false;
	}
	
	public String getApp(){
		return app;
	}

	
}
