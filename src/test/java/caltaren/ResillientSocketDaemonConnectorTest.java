/*
 * Tests the connector against a local ServerSocketChannel that plays the daemon. Before each test
 * a free port is bound and stored in the connector's static daemonPort, and the connector's
 * connection is accepted as peer. The tests then check the exact frames the connector writes and
 * how it reads, rejects and refuses frames.
 */
package caltaren;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.*;

public class ResillientSocketDaemonConnectorTest {
	private ServerSocketChannel daemon;
	private SocketChannel peer;
	private ResillientSocketDaemonConnector connector;

	@Before
	public void connect() throws IOException
	{
		daemon=ServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0));
		// daemonPort is static and must be set before the constructor runs; the constructor must
		// reach this socket, or accept below would block.
		ResillientSocketDaemonConnector.daemonPort=daemon.socket().getLocalPort();
		connector=new ResillientSocketDaemonConnector("node-a");
		peer=daemon.accept();
	}

	@After
	public void close() throws IOException
	{
		connector.close();
		peer.close();
		daemon.close();
	}

	private void expect(ByteBuffer want) throws IOException
	{
		ByteBuffer got=ByteBuffer.allocate(want.limit());
		while (got.hasRemaining()) peer.read(got);
		assertEquals(want, got.flip());
	}

	private ByteBuffer frame(int type)
	{
		// Frame for GUID "node-a" and app "app" with no data. The length is 18 (1 type + 4+6 +
		// 4+3), making 26 bytes in all.
		return ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN).putLong(18).put((byte)type)
			.putInt(6).put("node-a".getBytes()).putInt(3).put("app".getBytes()).flip();
	}

	@Test
	public void registersOnceAndAsksTopology() throws IOException
	{
		assertTrue(connector.register("app"));
		expect(frame(1));
		// Registering the same app a second time returns false.
		assertFalse(connector.register("app"));
		assertTrue(connector.sendTopologyRequest("app", connector.daemonAddr));
		expect(frame(2));
	}

	@Test(timeout=9000)
	public void writesAndReads() throws IOException
	{
		connector.register("app");
		expect(frame(1));
		ByteBuffer data=frame(3);
		assertEquals(26, connector.write(data));
		// write leaves the caller's buffer at position 0, so expect can compare it afterwards.
		assertEquals(0, data.position());
		expect(data);
		// The packet names app "x", yet read is expected to report "app", the app id registered on
		// this connector.
		peer.write(new ResillientDaemonPacket((byte)3, new ResillientSocketAddressGUID("node-b", "x"), "hi".getBytes()).toBuffer());
		ResillientDaemonPacket pkt=connector.read();
		assertEquals(3, pkt.type);
		assertEquals("node-b", pkt.getAddr().guid);
		assertEquals("app", pkt.getAddr().appId);
		assertArrayEquals("hi".getBytes(), pkt.data);
		// A frame claiming 64224 bytes makes read throw.
		peer.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(64224).flip());
		assertThrows(IOException.class, connector::read);
		// rewind keeps the limit at 10, so the length 5 is followed by only 2 bytes before the
		// stream ends. read throws on this short frame, and throws again once the stream has
		// ended.
		peer.write(ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).putLong(5).rewind());
		peer.shutdownOutput();
		assertThrows(IOException.class, connector::read);
		assertThrows(IOException.class, connector::read);
	}

	@Test
	public void refusesUnregistered() throws IOException
	{
		// Before register, both read and write throw; after close, write throws again.
		assertThrows(IOException.class, connector::read);
		assertThrows(IOException.class, () -> connector.write(frame(3)));
		connector.register("app");
		connector.close();
		assertThrows(IOException.class, () -> connector.write(frame(3)));
	}
}
