/*
 * Registers two connectors under the app id "chat" and asks the daemon for topology through each.
 * It then prints the second reply, sends the first argument from node-a to node-b as a type-3
 * packet, and prints what node-b reads.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import caltaren.*;

public class Example {
	public static void main(String[] args) throws Exception
	{
		ResillientSocketDaemonConnector a=new ResillientSocketDaemonConnector("node-a"), b=new ResillientSocketDaemonConnector("node-b");
		ResillientDaemonPacket pkt=null;
		// each reads its topology reply, so its registration is handled before the next step
		for (ResillientSocketDaemonConnector c : new ResillientSocketDaemonConnector[] {a, b}) {
			c.register("chat");
			c.sendTopologyRequest("chat", c.daemonAddr);
			pkt=c.read();
		}
		System.out.println(new String(pkt.data, UTF_8));
		// Needs at least one program argument; without one, args[0] throws.
		a.write(new ResillientDaemonPacket((byte)3, new ResillientSocketAddressGUID("node-b", "chat"), args[0].getBytes(UTF_8)).toBuffer());
		pkt=b.read();
		System.out.println(pkt.getAddr().guid+": "+new String(pkt.data, UTF_8));
		a.close();
		b.close();
	}
}
