// A stand-in for the resilient socket daemon: it registers GUIDs, answers topology requests and forwards data frames.
import caltaren.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class ResillientDaemon {
	static Map<String, SocketChannel> nodes=new ConcurrentSkipListMap<>();

	public static void main(String[] args) throws IOException
	{
		ServerSocketChannel server=ServerSocketChannel.open().bind(new InetSocketAddress("localhost", args.length>0 ? Integer.parseInt(args[0]) : 19999));
		while (true) {
			SocketChannel sc=server.accept();
			new Thread(() -> serve(sc)).start();
		}
	}

	static void serve(SocketChannel sc)
	{
		String guid=null;
		try (sc) {
			ByteBuffer size=ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			while (read(sc, size.clear())) {
				ByteBuffer frame=ByteBuffer.allocate(8+(int)size.getLong(0)).put(size.flip());
				if (!read(sc, frame)) break;
				ResillientDaemonPacket pkt=ResillientDaemonPacket.parseFromDaemonBuffer(frame);
				ResillientSocketAddressGUID addr=pkt.getAddr();
				SocketChannel to=nodes.get(addr.guid);
				if (pkt.type==1) nodes.put(guid=addr.guid, sc);
				else if (pkt.type==2) send(sc, new ResillientDaemonPacket(pkt.type, addr, String.join("\n", nodes.keySet()).getBytes(StandardCharsets.UTF_8)));
				else if (to!=null) {
					addr.guid=guid;
					send(to, pkt);
				}
			}
		} catch (Exception e) {
		} finally {
			if (guid!=null) nodes.remove(guid, sc);
		}
	}

	static boolean read(SocketChannel sc, ByteBuffer buf) throws IOException
	{
		while (buf.hasRemaining()) if (sc.read(buf)<0) return false;
		return true;
	}

	static void send(SocketChannel to, ResillientDaemonPacket pkt) throws IOException
	{
		ByteBuffer buf=pkt.toBuffer();
		synchronized (to) {
			while (buf.hasRemaining()) to.write(buf);
		}
	}
}
